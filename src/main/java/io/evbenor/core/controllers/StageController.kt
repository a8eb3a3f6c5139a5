/*
 * Passes stage events from the controller layer to a stage socket handler: each override hands its
 * arguments to one handler method and adds no logic of its own. The only state kept here is the
 * lateinit stage object, which init builds from the controller container and the same handler.
 * init must therefore run before stage is read. stageStatus keeps no copy of its own and asks the
 * handler on every read.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteStage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.IStageSocketHandler

internal class StageController(
    private val stageSocketHandler: IStageSocketHandler,
    controllerContainer: IControllerContainer,
) : BaseController(controllerContainer), IStageController {
    override fun init() {
        // The stage object gets the same stageSocketHandler as this controller, so both act on one
        // handler; reading stage before this line runs throws
        // UninitializedPropertyAccessException.
        stage = DyteStage(controllerContainer, stageSocketHandler)
    }

    override fun onRequestedToPresent() {
        stageSocketHandler.onRequestedToPresent()
    }

    override fun onPeerAddedToStage(peerId: String) {
        stageSocketHandler.onPeerAddedToStage(peerId)
    }

    override fun onPeerRejectedToStage(peerId: String) {
        stageSocketHandler.onPeerRejectedToStage(peerId)
    }
    override lateinit var stage: DyteStage
    /**
     * The getter runs on each access rather than storing a value, so a caller sees whatever the
     * handler reports at that moment.
     */
    override val stageStatus: StageStatus
        get() = stageSocketHandler.stageStatus

    override fun onStoppedPresenting() {
        stageSocketHandler.onStoppedPresenting()
    }

    /**
     * Overloads that take a peerId go to the handler's onPeer… methods, while the no-argument
     * onStartedPresenting and onStoppedPresenting go to the handler's methods without the Peer
     * prefix.
     */
    override fun onStartedPresenting(peerId: String) {
        stageSocketHandler.onPeerStartedPresenting(peerId)
    }

    override fun onStoppedPresenting(peerId: String) {
        stageSocketHandler.onPeerStoppedPresenting(peerId)
    }

    override fun onStartedPresenting() {
        stageSocketHandler.onStartedPresenting()
    }

    override fun onRequestToPresentPeerAdded(peerId: String) {
        stageSocketHandler.onRequestToPresentPeerAdded(peerId)
    }

    override fun onRequestToPresentPeerClosed(requestToPresentParticipant: WebSocketPeerLeftModel) {
        stageSocketHandler.onRequestToPresentPeerClosed(requestToPresentParticipant)
    }

    override fun onRequestToPresentPeerWithdrawn(requestToPresentParticipant: WebSocketWebinarStagePeer) {
        stageSocketHandler.onRequestToPresentPeerWithdrawn(requestToPresentParticipant)
    }

    override fun handleRoomJoined(roomState: WebSocketJoinRoomModel) {
        stageSocketHandler.handleRoomJoined(roomState)
    }

    /**
     * Forwards to the handler's handleRemovedFromStage and passes no peer id, unlike
     * onPeerRemovedFromStage below.
     */
    override fun onRemovedFromStage() {
        stageSocketHandler.handleRemovedFromStage()
    }

    override fun onStageRequestRejected() {
        stageSocketHandler.onStageRequestRejected()
    }

    override fun onPeerRemovedFromStage(peerId: String) {
        this.stageSocketHandler.onPeerRemovedFromStage(peerId)
    }
}
