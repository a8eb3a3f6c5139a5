package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The id of the peer that left; required.
 */
@Serializable
data class WebSocketPeerLeftModel(
    val id: String
) : BasePayloadModel()
