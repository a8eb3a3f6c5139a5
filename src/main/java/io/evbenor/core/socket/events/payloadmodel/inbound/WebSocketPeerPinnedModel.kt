package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * A missing or null peerId means that no peer is pinned any more.
 */
@Serializable
data class WebSocketPeerPinnedModel(
    val peerId: String? = null
) : BasePayloadModel()
