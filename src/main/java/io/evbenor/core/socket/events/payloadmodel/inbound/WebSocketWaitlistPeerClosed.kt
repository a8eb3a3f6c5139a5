package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A waiting peer that went away; id is required.
 */
@Serializable
data class WebSocketWaitlistPeerClosed(
    val id: String
) : BasePayloadModel()
