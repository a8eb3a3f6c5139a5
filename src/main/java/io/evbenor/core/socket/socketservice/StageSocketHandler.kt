/*
 * Tracks the local user's stage status and the list of other participants asking to present, and
 * turns stage actions into socket messages. Each outgoing action branches on the meeting type read
 * once at construction: livestream meetings send encoded requests or bare room events through
 * socketService, while other meetings send named outbound events through the socket controller,
 * usually after checking preset permissions. The inbound callbacks update a participant's
 * _stageStatus, add it to or remove it from the request list, and fire events through the event
 * controller. Status changes for self are written only in setStageStatus. Suspending follow-up
 * work from callbacks runs one job at a time on serialScope.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.AudioDeviceType
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import socket.livestreaming.DenyStageAccessRequest
import socket.livestreaming.GrantStageAccessRequest
import socket.livestreaming.LeaveStageRequest

internal class StageSocketHandler(
    private val socketService: SocketService,
    private val controllerContainer: IControllerContainer
): IStageSocketHandler {

    /**
     * Starts OFF_STAGE and is written only by setStageStatus, which also copies the value onto the
     * self participant.
     */
    private var _stageStatus: StageStatus = StageStatus.OFF_STAGE // Tracks the stage status of self

    override val stageStatus: StageStatus
        get() = _stageStatus

    /**
     * Pending stage requests from other participants. Only the inbound callbacks and
     * handleRoomJoined change it.
     */
    private val _requestsToPresent = arrayListOf<DyteJoinedMeetingParticipant>()

    /**
     * Returns the same mutable list instance typed as List, so holders of it see later additions
     * and removals.
     */
    override val requestedParticipants: List<DyteJoinedMeetingParticipant>
        get() = _requestsToPresent

    /**
     * Read once, so a handler keeps the meeting type it was built with, and every branch below
     * uses that value.
     */
    private val meetingType = controllerContainer.metaController.meetingType

    /**
     * One serial context per handler instance, so coroutines launched here run one at a time in
     * launch order. Its name carries hashCode() to tell instances apart.
     */
    val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "StageSocketHandler${hashCode()}"))

    /**
     * Sends a request only when the preset's video or audio permission is CAN_REQUEST; otherwise
     * the call does nothing and throws nothing. It always uses the socket controller, whatever the
     * meeting type.
     */
    override suspend fun requestAccess() {
        if (controllerContainer.presetController.permissions.media.video.permission == DyteMediaPermission.CAN_REQUEST || controllerContainer.presetController.permissions.media.audioPermission == DyteMediaPermission.CAN_REQUEST) {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.REQUEST_TO_JOIN_STAGE,
                JsonPrimitive("REQUEST_TO_PRESENT")
            )
            setStageStatus(StageStatus.REQUESTED_TO_JOIN_STAGE)
        }
    }

    /**
     * Livestream sends one DENY_STAGE_REQUEST carrying all ids, with no permission check, and
     * still sends it when the list is empty. Other meetings need host.canAcceptRequests and send
     * one rejection per id, so an empty list sends nothing.
     */
    override suspend fun denyAccess(ids: List<String>) {
        if (meetingType == DyteMeetingType.LIVESTREAM) {
            socketService.send(SocketServiceUtils.RoomEvent.DENY_STAGE_REQUEST.id, DenyStageAccessRequest(
                peerIds = ids
            ).encode())
            return
        }

        // Logs and throws before any message goes out, so an unauthorised call rejects none of the
        // ids.
        if (!controllerContainer.presetController.permissions.host.canAcceptRequests) {
            DyteLogger.error("DyteWebinar::unauthorized_rejectRequest")
            throw UnsupportedOperationException("not allowed to reject webinar requests")
        }

        ids.forEach {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.REJECT_PRESENTING_REQUEST,
                buildJsonObject {
                    put("id", JsonPrimitive(it))
                }
            )
        }
    }

    /**
     * Unlike denyAccess, the non-livestream path sends a single message whose payload is an array
     * of {id} objects. For ids ["a","b"] the payload is [{"id":"a"},{"id":"b"}], and an empty list
     * sends [].
     */
    override suspend fun grantAccess(ids: List<String>) {
        if (meetingType == DyteMeetingType.LIVESTREAM) {
            socketService.send(SocketServiceUtils.RoomEvent.GRANT_STAGE_REQUEST.id, GrantStageAccessRequest(
                peerIds = ids
            ).encode())
            return
        }

        if (!controllerContainer.presetController.permissions.host.canAcceptRequests) {
            DyteLogger.error("DyteWebinar::unauthorized_acceptRequest")
            throw UnsupportedOperationException("not allowed to accept webinar requests")
        }

        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.ACCEPT_PRESENTING_REQUEST,
            buildJsonArray {
                ids.forEach { id ->
                    addJsonObject {
                        put("id", JsonPrimitive(id))
                    }
                }
            }
        )
    }

    /**
     * In a livestream, joining takes two calls. From OFF_STAGE the first call only asks for access
     * and moves to REQUESTED_TO_JOIN_STAGE. A second call made while still REQUESTED connects the
     * socket if the room isn't joined yet, then goes ON_STAGE, sends JOIN_STAGE and joins the room
     * node. Any other status returns without doing anything.
     */
    override suspend fun join() {
        if (meetingType == DyteMeetingType.LIVESTREAM) {
            if (stageStatus == StageStatus.OFF_STAGE) {
                setStageStatus(StageStatus.REQUESTED_TO_JOIN_STAGE)
                socketService.send(SocketServiceUtils.RoomEvent.REQUEST_STAGE_ACCESS.id)
                return
            } else if (stageStatus == StageStatus.REQUESTED_TO_JOIN_STAGE) {
                // Connecting first, when needed, means the JOIN_STAGE send and joinRoom below run
                // on a connected socket.
                if (!controllerContainer.selfController.roomJoined) controllerContainer.socketController.connect()
            } else {
                return
            }

            setStageStatus(StageStatus.ON_STAGE)
            socketService.send(SocketServiceUtils.RoomEvent.JOIN_STAGE.id)
            controllerContainer.roomNodeController.joinRoom()
            return
        }

        // Without an ALLOWED audio or video permission, joining only passes after
        // onRequestedToPresent has set ACCEPTED_TO_JOIN_STAGE. Otherwise the method logs and
        // throws, and no message is sent.
        if (controllerContainer.presetController.permissions.media.video.permission == DyteMediaPermission.ALLOWED ||
            controllerContainer.presetController.permissions.media.audioPermission == DyteMediaPermission.ALLOWED ||
            stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE) {

            DyteLogger.info("Stage :: Join Stage audio ? ${controllerContainer.selfController.self.audioEnabled} video ? ${controllerContainer.selfController.self.videoEnabled}")

            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.START_PRESENTING,
                null
            )
            setStageStatus(stageStatus = StageStatus.ON_STAGE)
            // The unmute message goes out only when audioEnabled is exactly true and the meeting
            // isn't a hive meeting; any other value skips it.
            if (controllerContainer.selfController.self.audioEnabled == true && !controllerContainer.metaController.isHive) {
                controllerContainer.socketController.sendMessage(
                    OutboundMeetingEventType.UN_MUTE_SELF_AUDIO,
                    null
                )
            }
        } else {
            DyteLogger.error("DyteWebinar::unauthorized_joinStage")
            throw UnsupportedOperationException("not allowed to join stage")
        }
    }

    /**
     * A livestream leave sets OFF_STAGE before sending LEAVE_STAGE, which names only the self
     * userId. It then leaves the room node, destroys all video, leaves the call and disconnects
     * the socket. Other meetings send STOP_PRESENTING first and then set the status.
     */
    override suspend fun leave() {
        if (meetingType == DyteMeetingType.LIVESTREAM) {
            setStageStatus(StageStatus.OFF_STAGE)
            socketService.send(SocketServiceUtils.RoomEvent.LEAVE_STAGE.id, LeaveStageRequest(
                peerIds = listOf(controllerContainer.selfController.self.userId)
            ).encode())
            controllerContainer.roomNodeController.leaveRoom()
            controllerContainer.platformUtilsProvider.videoUtils.destroyAll()
            controllerContainer.sfuUtils.leaveCall()
            controllerContainer.socketController.disconnect()
        } else {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.STOP_PRESENTING,
                null
            )
            setStageStatus(stageStatus = StageStatus.OFF_STAGE)
        }

        // Both branches end here, so local audio and video are turned off whichever kind of
        // meeting was left.
        controllerContainer.selfController.disableAudio()
        controllerContainer.selfController.disableVideo()
    }

    /**
     * Has an effect only outside livestreams. In a livestream this call sends nothing.
     */
    override suspend fun kick(id: String) {
        if (meetingType != DyteMeetingType.LIVESTREAM) {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.REMOVE_PEER_FROM_STAGE,
                buildJsonObject {
                    put("id", JsonPrimitive(id))
                    put("type", JsonPrimitive("REQUESTED_BY_MODERATOR"))
                }
            )
        }
    }

    /**
     * The status is set to OFF_STAGE after the message is sent, in both branches.
     */
    override suspend fun cancelRequestAccess() {
        if (meetingType == DyteMeetingType.LIVESTREAM) {
            socketService.send(SocketServiceUtils.RoomEvent.CANCEL_STAGE_REQUEST.id)
        } else {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.WITHDRAW_REQUEST_TO_JOIN_STAGE,
                null
            )
        }
        setStageStatus(stageStatus = StageStatus.OFF_STAGE)
    }

    /**
     * An unchanged status returns early, so OnSelfStageStatusUpdate fires only on a real change.
     * Setting ON_STAGE twice produces one event.
     */
    override fun setStageStatus(stageStatus: StageStatus) {
        if (_stageStatus == stageStatus) return

        _stageStatus = stageStatus
        controllerContainer.selfController.self._stageStatus = stageStatus
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnSelfStageStatusUpdate(
                _stageStatus
            )
        )
    }

    /**
     * Setting ACCEPTED_TO_JOIN_STAGE here is what lets a later non-livestream join pass without an
     * ALLOWED permission.
     */
    override fun onRequestedToPresent() {
        setStageStatus(stageStatus = StageStatus.ACCEPTED_TO_JOIN_STAGE)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnWebinarPresentRequest)
    }

    /**
     * A peer found in the request list is marked ACCEPTED, taken out of the list, and reported
     * through the request-accepted and request-list events. Otherwise a joined participant with
     * that id is marked and a participants update fires. An id matching neither is ignored.
     */
    override fun onPeerAddedToStage(peerId: String) {
        val addedPeer = _requestsToPresent.filter {
            it.id == peerId
        }
        if (addedPeer.isEmpty()) {
            val participant = controllerContainer.participantController.meetingRoomParticipants.joined.firstOrNull {
                it.id == peerId
            }
            if (participant != null) {
                participant._stageStatus = StageStatus.ACCEPTED_TO_JOIN_STAGE
                controllerContainer.eventController.triggerEvent(DyteEventType.OnParticipantsUpdate(
                    controllerContainer.participantController.meetingRoomParticipants))
            }
        } else {
            addedPeer.first()._stageStatus = StageStatus.ACCEPTED_TO_JOIN_STAGE
            // If the same participant was queued twice, filter returns both entries and removeAll
            // drops every copy. Only the first match gets the status change, but both entries are
            // one object.
            _requestsToPresent.removeAll(addedPeer.toSet())
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnWebinarPresentRequestAccepted(
                    addedPeer.first()
                )
            )
            controllerContainer.eventController.triggerEvent(
            DyteEventType.OnStageRequestsUpdated(
                requestedParticipants
            )
        )
        }
    }

    /**
     * Follows the same lookup as onPeerAddedToStage but marks the peer ON_STAGE. A queued peer is
     * still reported through the request-accepted event.
     */
    override fun onPeerStartedPresenting(peerId: String) {
        val addedPeer = _requestsToPresent.filter {
            it.id == peerId
        }
        if (addedPeer.isEmpty()) {
            val participant = controllerContainer.participantController.meetingRoomParticipants.joined.firstOrNull {
                it.id == peerId
            }
            if (participant != null) {
                participant._stageStatus = StageStatus.ON_STAGE
                controllerContainer.eventController.triggerEvent(DyteEventType.OnParticipantsUpdate(
                    controllerContainer.participantController.meetingRoomParticipants))
            }
        } else {
            addedPeer.first()._stageStatus = StageStatus.ON_STAGE
            _requestsToPresent.removeAll(addedPeer.toSet())
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnWebinarPresentRequestAccepted(
                    addedPeer.first()
                )
            )
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnStageRequestsUpdated(
                    requestedParticipants
                )
            )
        }
    }

    /**
     * A queued peer is marked OFF_STAGE, removed from the list, and reported as removed from
     * stage. A peer that is only in the joined list also fires a participants update first. Either
     * way, an unknown id still reaches the page reset below.
     */
    override fun onPeerStoppedPresenting(peerId: String) {
        val stoppedPeer = _requestsToPresent.filter {
            it.id == peerId
        }
        if (stoppedPeer.isEmpty()) {
            val participant = controllerContainer.participantController.meetingRoomParticipants.joined.firstOrNull {
                it.id == peerId
            }
            if (participant != null) {
                participant._stageStatus = StageStatus.OFF_STAGE
                controllerContainer.eventController.triggerEvent(DyteEventType.OnParticipantsUpdate(controllerContainer.participantController.meetingRoomParticipants))
                controllerContainer.eventController.triggerEvent(DyteEventType.OnParticipantRemovedFromStage(participant))
            }
        } else {
            stoppedPeer.first()._stageStatus = StageStatus.OFF_STAGE
            _requestsToPresent.removeAll(stoppedPeer.toSet())
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnParticipantRemovedFromStage(
                    stoppedPeer.first()
                )
            )
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnStageRequestsUpdated(
                    requestedParticipants
                )
            )
        }

        // The page reset runs on serialScope after this method returns, queued behind any earlier
        // serial jobs.
        serialScope.launch { controllerContainer.participantController.setPage(0) }
    }

    /**
     * Acts only on peers still in the request list. A rejection for any other id changes nothing
     * and fires no event.
     */
    override fun onPeerRejectedToStage(peerId: String) {
        val removedPeers = _requestsToPresent.filter {
            it.id == peerId
        }
        if (removedPeers.isNotEmpty()) {
            removedPeers.first()._stageStatus = StageStatus.REJECTED_TO_JOIN_STAGE
            _requestsToPresent.removeAll(removedPeers.toSet())
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnWebinarPresentRequestRejected(
                    removedPeers.first()
                )
            )
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnStageRequestsUpdated(
                    requestedParticipants
                )
            )
        }
    }

    /**
     * Marks self OFF_STAGE, then fires a webinar event after the self status update.
     */
    override fun onStoppedPresenting() {
        setStageStatus(stageStatus = StageStatus.OFF_STAGE)
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnWebinarStoppedPresenting
        )
    }

    /**
     * Self status, room entry and the started event happen synchronously. Media production setup
     * follows on serialScope in a fixed order: connect to production, produce media, then reset to
     * page 0.
     */
    override fun onStartedPresenting() {
        setStageStatus(stageStatus = StageStatus.ON_STAGE)
        controllerContainer.selfController.onEnteredInRoom()
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnWebinarStartedPresenting
        )

        serialScope.launch {
            controllerContainer.roomNodeController.connectToMediaProduction()
            controllerContainer.sfuUtils.produceMedia()
            controllerContainer.participantController.setPage(0)
        }

        // When no device is selected this is null, and that case falls into the speakerphone
        // branch along with SPEAKER and UNKNOWN devices.
        val deviceType = controllerContainer.selfController.selectedAudioDevice?.type
        if (deviceType == null || deviceType == AudioDeviceType.SPEAKER || deviceType == AudioDeviceType.UNKNOWN) {
            controllerContainer.platformUtilsProvider.mediaUtils.routeAudioFromSpeakerphone()
        }

    }

    /**
     * Only a participant already in the joined list is queued; an unknown id is ignored. The list
     * isn't checked for the id first, so a repeated call adds the same participant again.
     */
    override fun onRequestToPresentPeerAdded(id: String) {
        controllerContainer.participantController.meetingRoomParticipants.joined.firstOrNull {
            it.id == id
        }?.let {
            it._stageStatus = StageStatus.REQUESTED_TO_JOIN_STAGE
            _requestsToPresent.add(
                it
            )
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnWebinarPresentRequestAdded(
                    it
                )
            )
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnStageRequestsUpdated(
                    requestedParticipants
                )
            )
        }
    }

    /**
     * Acts only on queued peers. Every entry for the id is removed, and the first is reported in
     * the closed event.
     */
    override fun onRequestToPresentPeerClosed(requestToPresentParticipant: WebSocketPeerLeftModel) {
        val closedPeer = _requestsToPresent.filter {
            it.id == requestToPresentParticipant.id
        }
        if (closedPeer.isNotEmpty()) {
            // A peer whose request closes, as when it leaves, is off the stage.
            closedPeer.first()._stageStatus = StageStatus.OFF_STAGE
            _requestsToPresent.removeAll(closedPeer.toSet())
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnWebinarPresentRequestClosed(
                    closedPeer.first()
                )
            )
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnStageRequestsUpdated(
                    requestedParticipants
                )
            )
        }
    }

    /**
     * Matches by the payload's id against the queued requests; ids not in the list are ignored.
     */
    override fun onRequestToPresentPeerWithdrawn(requestToPresentParticipant: WebSocketWebinarStagePeer) {
        val withdrawnPeer = _requestsToPresent.filter {
            it.id == requestToPresentParticipant.id
        }
        if (withdrawnPeer.isNotEmpty()) {
            withdrawnPeer.first()._stageStatus = StageStatus.OFF_STAGE
            _requestsToPresent.removeAll(withdrawnPeer.toSet())
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnWebinarPresentRequestWithdrawn(
                    withdrawnPeer.first()
                )
            )
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnStageRequestsUpdated(
                    requestedParticipants
                )
            )
        }
    }

    /**
     * Rebuilds the request list from the room's state at join. Clearing first drops entries from
     * before the join. A null request list leaves it empty, and peers not in the joined list are
     * skipped. The update event fires even when the list ends up empty.
     */
    override fun handleRoomJoined(roomState: WebSocketJoinRoomModel) {
        _requestsToPresent.clear()

        val pendingRequestsList = arrayListOf<DyteJoinedMeetingParticipant>()
        roomState.requestToJoinPeersList?.forEach {
            val waitingPeer = controllerContainer.participantController.meetingRoomParticipants.joined.firstOrNull { p -> p.id == it.id }
            if (waitingPeer != null) {
                waitingPeer._stageStatus = StageStatus.REQUESTED_TO_JOIN_STAGE
                pendingRequestsList.add(waitingPeer)
            }
        }
        // Matches are gathered in a separate list and added in one step. Before that step the
        // request list stays empty.
        _requestsToPresent.addAll(pendingRequestsList)

        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnStageRequestsUpdated(
                requestedParticipants
            )
        )
    }

    /**
     * Self status goes OFF_STAGE before the participant controller is told and before the
     * removed-from-stage event fires.
     */
    override fun handleRemovedFromStage() {
        setStageStatus(stageStatus = StageStatus.OFF_STAGE)
        controllerContainer.participantController.onRemovedFromStage()
        controllerContainer.eventController.triggerEvent(DyteEventType.OnWebinarRemovedFromStage)
    }

    /**
     * Only the status changes, so the sole event is the OnSelfStageStatusUpdate from
     * setStageStatus.
     */
    override fun onStageRequestRejected() {
        setStageStatus(stageStatus = StageStatus.REJECTED_TO_JOIN_STAGE)
    }

    /**
     * Works like onPeerStoppedPresenting except for two points. For a joined-only peer, the
     * removed-from-stage event fires before the participants update. No page reset is queued.
     */
    override fun onPeerRemovedFromStage(peerId: String) {
        val removedPeer = _requestsToPresent.filter {
            it.id == peerId
        }
        if (removedPeer.isEmpty()) {
            val participant = controllerContainer.participantController.meetingRoomParticipants.joined.firstOrNull {
                it.id == peerId
            }
            if (participant != null) {
                participant._stageStatus = StageStatus.OFF_STAGE
                controllerContainer.eventController.triggerEvent(DyteEventType.OnParticipantRemovedFromStage(participant))
                controllerContainer.eventController.triggerEvent(DyteEventType.OnParticipantsUpdate(controllerContainer.participantController.meetingRoomParticipants))
            }
        } else {
            removedPeer.first()._stageStatus = StageStatus.OFF_STAGE
            _requestsToPresent.removeAll(removedPeer.toSet())
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnParticipantRemovedFromStage(
                    removedPeer.first()
                )
            )
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnStageRequestsUpdated(
                    requestedParticipants
                )
            )
        }
    }
}
