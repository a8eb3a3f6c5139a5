/*
 * Waiting-room state and actions: the waitlisted participants; updates when the room is joined,
 * when a peer joins, or when a waiting peer is added, accepted, rejected or closed; and host
 * decisions to accept everyone, accept one or reject one.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

internal interface IWaitlistController {
    val waitlistedParticipants: List<DyteWaitlistedParticipant>
    /**
     * Takes the join room model, which is an outbound model type.
     */
    fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel)
    fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser)
    fun onWaitlistPeerAdded(webSocketWaitlistPeerAdded: WebSocketWaitlistPeerAdded)
    fun onWaitlistPeerAccepted(webSocketWaitlistPeerAccepted: WebSocketWaitlistPeerAccepted)
    fun onWaitlistPeerRejected(webSocketWaitlistPeerRejected: WebSocketWaitlistPeerRejected)
    fun onWaitlistPeerClosed(webSocketWaitlistPeerClosed: WebSocketWaitlistPeerClosed)
    /**
     * The three host decisions suspend, while the socket updates above return at once.
     */
    suspend fun acceptAllWaitingRequests()
    suspend fun acceptWaitlistedRequest(dyteMeetingParticipant: DyteWaitlistedParticipant)
    suspend fun rejectWaitlistedRequest(dyteMeetingParticipant: DyteWaitlistedParticipant)
}
