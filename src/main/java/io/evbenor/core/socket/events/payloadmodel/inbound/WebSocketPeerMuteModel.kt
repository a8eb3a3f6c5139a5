package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Shared by peer-muted and peer-unmuted; peerId is required.
 */
@Serializable
data class WebSocketPeerMuteModel(
    val peerId: String
) : BasePayloadModel()
