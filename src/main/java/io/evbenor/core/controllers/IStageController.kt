/*
 * Declares the stage contract: the stage object and its status, plus callbacks for requests to
 * present, admission to and removal from the stage, and presenting starting or stopping.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteStage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

internal interface IStageController {

    val stage: DyteStage

    val stageStatus: StageStatus

    fun onStageRequestRejected()

    /**
     * Invoked when the local user has requested to present
     * */
    fun onRequestedToPresent()

    fun onRequestToPresentPeerAdded(peerId: String)

    fun onRequestToPresentPeerClosed(requestToPresentParticipant: WebSocketPeerLeftModel)

    fun onRequestToPresentPeerWithdrawn(requestToPresentParticipant: WebSocketWebinarStagePeer)

    fun onPeerAddedToStage(peerId: String)

    fun onPeerRejectedToStage(peerId: String)

    fun onPeerRemovedFromStage(peerId: String)

    /**
     * onStoppedPresenting and onStartedPresenting are overloaded. The forms without an argument
     * name no participant, while the forms with a peerId identify one.
     */
    fun onStoppedPresenting()

    fun onStartedPresenting(peerId: String)

    fun onStoppedPresenting(peerId: String)

    fun onStartedPresenting()

    fun onRemovedFromStage()

    /**
     * Receives the join payload, which has the same WebSocketJoinRoomModel type that
     * IParticipantController.handleRoomJoined takes.
     */
    fun handleRoomJoined(roomState: WebSocketJoinRoomModel)
}
