/*
 * Declares the stage contract for a participant: whether they are on stage, who has asked to
 * present, and how that changes. The suspend members are actions a caller starts, such as
 * requesting, granting, denying or leaving stage access. The non-suspend on... members take stage
 * events for this peer or others by peer id or payload model.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

/**
 * Many members are needed here, so the static-analysis rule that limits function count is switched
 * off for this interface.
 */
@Suppress("TooManyFunctions")
internal interface IStageSocketHandler {
    val stageStatus: StageStatus
    val requestedParticipants: List<DyteJoinedMeetingParticipant>
    suspend fun requestAccess()
    suspend fun cancelRequestAccess()
    suspend fun join()
    suspend fun leave()
    suspend fun kick(id: String)
    suspend fun grantAccess(ids: List<String>)
    suspend fun denyAccess(ids: List<String>)
    fun onStageRequestRejected()
    fun setStageStatus(stageStatus: StageStatus)
    fun onRequestedToPresent()
    fun onRequestToPresentPeerAdded(id: String)
    fun onRequestToPresentPeerClosed(requestToPresentParticipant: WebSocketPeerLeftModel)
    fun onRequestToPresentPeerWithdrawn(requestToPresentParticipant: WebSocketWebinarStagePeer)
    fun onPeerAddedToStage(peerId: String)
    fun onPeerStartedPresenting(peerId: String)
    fun onPeerStoppedPresenting(peerId: String)
    fun onPeerRemovedFromStage(peerId: String)
    fun onPeerRejectedToStage(peerId: String)
    fun onStoppedPresenting()
    fun onStartedPresenting()

    /**
     * Takes the outbound join-room model rather than an inbound payload.
     */
    fun handleRoomJoined(roomState: WebSocketJoinRoomModel)
    fun handleRemovedFromStage()
}
