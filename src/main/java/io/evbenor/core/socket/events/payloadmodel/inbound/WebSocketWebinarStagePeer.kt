package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The peer a stage event is about; id is required.
 */
@Serializable
data class WebSocketWebinarStagePeer(
    val id: String
) : BasePayloadModel()
