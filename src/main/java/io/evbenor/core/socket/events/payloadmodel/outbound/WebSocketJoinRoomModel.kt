/*
 * Holds a room-join payload in which every field is nullable and defaults to null, so the payload
 * can carry any subset of them.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats properties with defaults as optional, so input missing any of these
 * keys still decodes.
 */
@Serializable
data class WebSocketJoinRoomModel(
  val waitlisted: Boolean? = null,
  val peers: List<WebSocketMeetingPeerUser>? = null,
  val waitlistedPeers: List<WebSocketMeetingPeerUser>? = null,
  val requestToJoinPeersList: List<WebSocketMeetingPeerUser>? = null,
  val startedAt: String? = null,
  val pinnedPeerId: String? = null,
) : BasePayloadModel()
