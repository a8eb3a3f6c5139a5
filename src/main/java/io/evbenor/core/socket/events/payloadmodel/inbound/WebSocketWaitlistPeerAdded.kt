package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A peer now waiting to be let in; both keys are required.
 */
@Serializable
data class WebSocketWaitlistPeerAdded(
    val id: String,
    val name: String
) : BasePayloadModel()
