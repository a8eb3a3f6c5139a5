package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import kotlinx.serialization.Serializable

/**
 * The room as the room node reports it: its peers, enabled plugins and names. Every field is
 * optional.
 */
@Serializable
data class RoomState(
    val roomName: String? = null,
    val displayTitle: String? = null,
    val roomUUID: String? = null,
    val peers: List<WebSocketMeetingPeerUser>? = null,
    val plugins: List<RoomStatePlugin>? = null,
)
