package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Nothing of the payload is read; any object decodes.
 */
@Serializable
class WebSocketProducerClosedModel : BasePayloadModel()
