package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * id is the producer id; it decodes as null when absent and callers require it.
 */
@Serializable
data class WebSocketProducerConnectModel(
    val id: String? = null
) : BasePayloadModel()
