/*
 * Connects the client to a meeting's room node over a WebSocket and relays traffic both ways. init
 * builds the socket from the session info on serialScope, and connect then suspends until the
 * connection is reported. Inbound events reach handleEvent, which casts each payload to its model
 * and passes it to the matching controller in controllerContainer (participant, stage, waitlist,
 * self, chat, polls, events, mediasoup). Outbound messages are wrapped as a type/payload JSON
 * object and emitted on one event name. init must run before connect, sendMessage or refreshUrl,
 * because socket and roomNodeUrl are lateinit.
 */
package io.evbenor.core.controllers

import io.evbenor.core.ControllerScopeProvider
import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.Socket
import io.evbenor.core.socket.SocketEvent
import io.evbenor.core.socket.SocketOptions
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.OutboundMeetingEvents
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketActiveSpeakerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConnectTransportModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarRequestToJoinPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Owns the live Socket and turns its traffic into calls on the other controllers; most socket
 * access goes through serialScope so it runs in order with init.
 */
internal class SocketController(val controllerContainer: IControllerContainer) :
    ControllerScopeProvider(), ISocketController {
    /**
     * Set by init and replaced by refreshUrl; reading it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var socket: Socket
    /**
     * Base room node link kept from init so refreshUrl can rebuild the socket URL for a new peer
     * id.
     */
    private lateinit var roomNodeUrl: String
    /**
     * Set to true by handleKicked before the self controller is told it was removed.
     */
    var isKicked = false
    var isSocketInReconnectState = false

    var socketSerialScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO.limitedParallelism(1, "SocketSerialScope"))
    /**
     * Holds the connection and per-event message listeners that the add/remove methods below
     * change.
     */
    val socketEventManager: SocketEventManager = SocketEventManager()

    /**
     * Must run once before any other socket call: it records the title, keeps the room link and
     * builds, but does not connect, the socket.
     */
    suspend fun init(meetingSessionData: MeetingSessionInfo) {

        // Runs on serialScope so that building the socket is ordered with connect and sends issued
        // on the same scope.
        withContext(serialScope.coroutineContext) {
            controllerContainer.metaController.meetingTitle =
                meetingSessionData.title
            // Throws IllegalArgumentException when the session has no room node link, which leaves
            // socket uninitialized.
            roomNodeUrl = requireNotNull(meetingSessionData.roomNodeLink)

            // The same five keys go both into the link's query string and into the options map;
            // only the link's roomURL is URL-encoded.
            val roomNodeLinkWithQueryParams = getRoomSocketLinkQueryParams(
                roomNodeUrl,
                controllerContainer.metaController.peerId,
                controllerContainer.metaController.meetingId,
                controllerContainer.metaController.authToken
            )

            val queryParams = hashMapOf(
                "roomURL" to controllerContainer.metaController.meetingId,
                "peerId" to controllerContainer.metaController.peerId,
                "authToken" to controllerContainer.metaController.authToken,
                "version" to "0.5.0",
                "EIO" to "4"
            )

            socket = createSocket(
                roomNodeLinkWithQueryParams, queryParams
            )

        }
    }

    /**
     * Holds the resume handle for a connect call that is waiting; it is written only by connect in
     * this class.
     */
    var continuation: Continuation<Unit>? = null

    /**
     * Returns at once if the socket is already connected; otherwise it stays suspended until the
     * stored continuation is resumed from outside this method.
     */
    override suspend fun connect() {
        withContext(serialScope.coroutineContext) {
            if (!socket.isConnected) {
                // Suspends until the stored continuation is resumed
                return@withContext suspendCoroutine {
                    continuation = it
                    // The continuation is stored before connect is called, so a connect callback
                    // that arrives quickly finds it set.
                    socket.connect()
                }
            }
        }
    }

    /**
     * Dispatches one inbound event to its handler by type. Each branch casts payloadModel to the
     * model for that type, so a null or differently typed payload throws at the cast. Branches for
     * payload-free events ignore payloadModel. onDone is passed only to the new-consumer branch,
     * and no other branch calls it.
     */
    suspend fun handleEvent(
        inboundMeetingEventType: InboundMeetingEventType,
        payloadModel: BasePayloadModel?,
        onDone: () -> Unit
    ) {
        when (inboundMeetingEventType) {
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED -> {
                handlePeerJoined(payloadModel as WebSocketMeetingPeerUser)
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT -> {
                handlePeerLeft(payloadModel as WebSocketPeerLeftModel)
            }

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ADDED -> {
                handleWaitlistPeerAdded(payloadModel as WebSocketWaitlistPeerAdded)
            }

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ACCEPTED -> {
                handleWaitlistPeerAccepted(payloadModel as WebSocketWaitlistPeerAccepted)
            }

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_REJECTED -> {
                handleWaitlistPeerRejected(payloadModel as WebSocketWaitlistPeerRejected)
            }

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_CLOSED -> {
                handleWaitlistPeerClosed(payloadModel as WebSocketWaitlistPeerClosed)
            }

            InboundMeetingEventType.WEB_SOCKET_SELECTED_PEERS -> {
                handleSelectedPeers(payloadModel as WebSocketSelectedPeersModel)
            }

            InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER -> {
                // The only branch that hands onDone on; completing it is left to the mediasoup
                // utilities.
                handleNewConsumer(payloadModel as WebSocketConsumerModel, onDone);
            }

            InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER -> {
                handleResumeConsumer(payloadModel as WebSocketConsumerResumedModel)
            }

            InboundMeetingEventType.WEB_SOCKET_CLOSE_CONSUMER -> {
                handleCloseConsumer(payloadModel as WebSocketConsumerClosedModel)
            }

            InboundMeetingEventType.WEB_SOCKET_PAUSE_CONSUMER -> {
                // A pause arrives with the same model type as a close, but it is routed to a
                // handler that only updates participant state.
                handlePauseConsumer(payloadModel as WebSocketConsumerClosedModel)
            }

            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CONNECT -> {
                handleProducerConnect(payloadModel as WebSocketProducerConnectModel)
            }

            InboundMeetingEventType.WEB_SOCKET_CONNECT_TRANSPORT -> {
                handleConnectTransport(payloadModel as WebSocketConnectTransportModel)
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_MUTED -> {
                handlePeerMuted(payloadModel as WebSocketPeerMuteModel)
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED -> {
                handlePeerUnMuted(payloadModel as WebSocketPeerMuteModel)

            }

            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED -> {
                handleProducerClosed(payloadModel as WebSocketProducerClosedModel)

            }

            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE -> {
                handleChatMessage(payloadModel as WebSocketChatMessage)
            }

            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES -> {
                handleChatMessages(payloadModel as WebSocketChatMessagesModel)
            }

            InboundMeetingEventType.WEB_SOCKET_ON_POLLS -> {
                handlePolls(payloadModel as WebSocketPollsModel)
            }

            InboundMeetingEventType.WEB_SOCKET_ON_POLL -> {
                handlePoll(payloadModel as WebSocketPollModel)
            }

            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_VIDEO -> {
                // Mute-all and the disable events below end in the same selfController calls.
                handleMuteAllVideo()
            }

            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_AUDIO -> {
                handleMuteAllAudio()
            }

            InboundMeetingEventType.WEB_SOCKET_ACTIVE_SPEAKER -> {
                handleActiveSpeaker(payloadModel as WebSocketActiveSpeakerModel)
            }

            InboundMeetingEventType.WEB_SOCKET_NO_ACTIVE_SPEAKER -> {
                handleNoActiveSpeaker()
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_PINNED -> {
                handlePeerPinned(payloadModel as WebSocketPeerPinnedModel)
            }

            InboundMeetingEventType.WEB_SOCKET_RECORDING_STARTED -> {
                handleRecordingStarted()
            }

            InboundMeetingEventType.WEB_SOCKET_RECORDING_STOPPED -> {
                handleRecordingStopped()
            }

            // Records the kick and tells the self controller it was removed.
            InboundMeetingEventType.WEB_SOCKET_KICKED -> {
                handleKicked()
            }

            InboundMeetingEventType.WEB_SOCKET_DISABLE_AUDIO -> {
                handleDisableAudio()
            }

            InboundMeetingEventType.WEB_SOCKET_DISABLE_VIDEO -> {
                handleDisableVideo()
            }

            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED -> {
                handlePresentOnStageRequestReceived()
            }

            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED -> {
                handlePresentOnStageRequestRejected()
            }

            InboundMeetingEventType.WEB_SOCKET_REMOVED_FROM_STAGE -> {
                // Calls the stage controller directly with no payload, unlike the peer-specific
                // stage events below that pass the peer id.
                controllerContainer.stageController.onRemovedFromStage()
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_ADDED_TO_STAGE -> {
                handlePeerAddedToStage(payloadModel as WebSocketWebinarStagePeer)
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE -> {
                handlePeerRejectedToStage(payloadModel as WebSocketWebinarStagePeer)
            }

            InboundMeetingEventType.WEB_SOCKET_STARTED_PRESENTING -> {
                handleStartedPresenting()
            }

            InboundMeetingEventType.WEB_SOCKET_STOPPED_PRESENTING -> {
                handleStoppedPresenting()
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_STARTED_PRESENTING -> {
                handlePeerStartedPresenting(payloadModel as WebSocketWebinarStagePeer)
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_STOPPED_PRESENTING -> {
                handlePeerStoppedPresenting(payloadModel as WebSocketWebinarStagePeer)
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_REMOVED_FROM_STAGE -> {
                handleRemovedFromStage(payloadModel as WebSocketWebinarStagePeer)
            }

            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED -> {
                requestToJoinPeerAdded(payloadModel as WebSocketWebinarRequestToJoinPeerAdded)
            }

            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN -> {
                requestToJoinPeerWithdrawn(payloadModel as WebSocketWebinarStagePeer)
            }

            InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE -> {
                handleRoomMessage(payloadModel as WebSocketRoomMessage)
            }

            else -> {

            }
        }
    }

    private fun requestToJoinPeerAdded(webSocketRequestPeerAddedToStage: WebSocketWebinarRequestToJoinPeerAdded) {
        controllerContainer.stageController.onRequestToPresentPeerAdded(webSocketRequestPeerAddedToStage.id)
    }

    /**
     * Forwards a room broadcast as its JSON text. jsonObject throws IllegalArgumentException if
     * the payload is not a JSON object.
     */
    private fun handleRoomMessage(roomMessage: WebSocketRoomMessage) {
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnRoomMessage(
                roomMessage.payload.jsonObject.toString()
            )
        )
    }

    private fun requestToJoinPeerWithdrawn(webSocketWebinarStagePeer: WebSocketWebinarStagePeer) {
        controllerContainer.stageController.onRequestToPresentPeerWithdrawn(
            webSocketWebinarStagePeer
        )
    }


    private fun handleStartedPresenting() {
        controllerContainer.stageController.onStartedPresenting()
    }

    private fun handleStoppedPresenting() {
        controllerContainer.stageController.onStoppedPresenting()
    }

    private fun handlePeerStartedPresenting(webSocketWebinarStagePeer: WebSocketWebinarStagePeer) {
        controllerContainer.stageController.onStartedPresenting(webSocketWebinarStagePeer.id)
    }

    private fun handlePeerStoppedPresenting(webSocketWebinarStagePeer: WebSocketWebinarStagePeer) {
        controllerContainer.stageController.onStoppedPresenting(webSocketWebinarStagePeer.id)
    }

    private fun handleRemovedFromStage(webSocketWebinarStagePeer: WebSocketWebinarStagePeer) {
        controllerContainer.stageController.onPeerRemovedFromStage(webSocketWebinarStagePeer.id)
    }

    private fun handlePeerAddedToStage(webSocketWebinarStagePeer: WebSocketWebinarStagePeer) {
        controllerContainer.stageController.onPeerAddedToStage(webSocketWebinarStagePeer.id)
    }

    private fun handlePeerRejectedToStage(webSocketWebinarStagePeer: WebSocketWebinarStagePeer) {
        controllerContainer.stageController.onPeerRejectedToStage(webSocketWebinarStagePeer.id)
    }

    private fun handlePresentOnStageRequestReceived() {
        controllerContainer.stageController.onRequestedToPresent()
    }

    private fun handlePresentOnStageRequestRejected() {
        controllerContainer.stageController.onStageRequestRejected()
    }

    private suspend fun handleDisableVideo() {
        controllerContainer.selfController.disableVideo()
    }

    private suspend fun handleDisableAudio() {
        controllerContainer.selfController.disableAudio()
    }


    /**
     * isKicked is set first, so it is already true while onRemovedFromMeeting runs.
     */
    private fun handleKicked() {
        isKicked = true
        controllerContainer.selfController.onRemovedFromMeeting()
    }

    private fun handleRecordingStopped() {
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnMeetingRecordingStopped
        )
    }

    private fun handleRecordingStarted() {
        controllerContainer.eventController.triggerEvent(
            DyteEventType.OnMeetingRecordingStarted
        )
    }

    /**
     * A null peerId in the pin event means the pin was cleared, so it becomes an unpin rather than
     * a pin.
     */
    private fun handlePeerPinned(websocketPeerPinnedModel: WebSocketPeerPinnedModel) {
        if (websocketPeerPinnedModel.peerId != null) {
            controllerContainer.participantController.onPeerPinned(websocketPeerPinnedModel)
        } else {
            controllerContainer.participantController.onPeerUnpinned()
        }
    }

    private fun handleNoActiveSpeaker() {
        controllerContainer.participantController.onNoActiveSpeaker()
    }

    private fun handleActiveSpeaker(webSocketActiveSpeakerModel: WebSocketActiveSpeakerModel) {
        controllerContainer.participantController.onActiveSpeaker(webSocketActiveSpeakerModel.peerId)
    }

    private suspend fun handleMuteAllVideo() {
        controllerContainer.selfController.disableVideo()
    }

    private suspend fun handleMuteAllAudio() {
        controllerContainer.selfController.disableAudio()
    }

    /**
     * Sends a typed message and waits for the server's acknowledgement, which becomes the return
     * value.
     */
    override suspend fun sendMessage(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?
    ): String {
        // Uses serialScope so that sends run in order with init, connect and the other serialized
        // sends.
        return withContext(serialScope.coroutineContext) {
            val eventData = createEventData(outboundMeetingEventType, payload).toString()
            // Every outbound message uses the SEND_MESSAGE event name; the real message type
            // travels inside the JSON body. A null acknowledgement throws
            // IllegalArgumentException.
            requireNotNull(socket.emitAck(OutboundMeetingEvents.SEND_MESSAGE.eventName, eventData))
        }
    }

    override suspend fun sendMessage(
        payload: JsonElement?
    ): String {
        // Shortcut that labels the payload as a room message, so it arrives wrapped as {"type":
        // <ROOM_MESSAGE name>, "payload": ...}.
        return sendMessage(OutboundMeetingEventType.ROOM_MESSAGE, payload)
    }

    /**
     * Fire-and-forget version: it returns as soon as the send is queued on serialScope, so
     * failures and the acknowledgement never reach the caller.
     */
    override suspend fun sendMessageAsync(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?
    ) {
        serialScope.launch {
            val eventData = createEventData(outboundMeetingEventType, payload).toString()
            socket.emitAckAsync(OutboundMeetingEvents.SEND_MESSAGE.eventName, eventData)
        }
    }

    /**
     * Builds the body {"type": ..., "payload": ...} and leaves out any key whose value is null.
     * For example, a type whose type name is null plus a null payload gives {}, and a null type
     * with payload P gives {"payload": P}.
     */
    private fun createEventData(type: OutboundMeetingEventType?, payload: JsonElement?): JsonObject {
        val mapper = HashMap<String, JsonElement>()

        // Both the event type and its type string may be null; "type" is written only when both
        // are present.
        type?.let { eventType ->
            eventType.type?.let { typeName ->
                mapper["type"] = JsonPrimitive(typeName)
            }
        }
        payload?.let {
            mapper["payload"] = it
        }

        return JsonObject(mapper)
    }

    /**
     * Sends the given object unchanged, without the type/payload wrapping, and waits for the
     * acknowledgement; a null acknowledgement throws IllegalArgumentException.
     */
    override suspend fun sendMessageSyncGeneric(payload: JsonObject): String {
        return withContext(serialScope.coroutineContext) {
            requireNotNull(socket.emitAck(OutboundMeetingEvents.SEND_MESSAGE.eventName, payload.toString()))
        }
    }

    /**
     * The change is queued on serialScope, so it runs in order with other listener changes but may
     * not have happened when this method returns.
     */
    override fun addConnectionListener(listener: SocketConnectionEventListener) {
        serialScope.launch {
            socketEventManager.addConnectionEventListener(listener)
        }

    }

    override fun removeConnectionListener(listener: SocketConnectionEventListener) {
        serialScope.launch {
            socketEventManager.removeConnectionEventListener(listener)
        }
    }

    override fun addMessageEventListener(
        event: InboundMeetingEventType,
        listener: SocketMessageEventListener
    ) {
        serialScope.launch {
            socketEventManager.addMessageEventListener(event, listener)
        }

    }

    override fun removeMessageEventListener(
        event: InboundMeetingEventType,
        listener: SocketMessageEventListener
    ) {
        serialScope.launch {
            socketEventManager.removeMessageEventListener(event, listener)
        }
    }

    /**
     * Unlike the add and remove methods, this runs at once on the caller's thread rather than
     * being queued on serialScope.
     */
    override fun clear() {
        socketEventManager.clear()
    }

    /**
     * Rebuilds the link and options with a new peer id and stores a new socket. It reads
     * roomNodeUrl, so calling it before init throws, and it runs on the caller's thread, not on
     * serialScope.
     */
    override fun refreshUrl(peerId: String) {
        val roomNodeLinkWithQueryParams = getRoomSocketLinkQueryParams(
            roomNodeUrl,
            peerId,
            controllerContainer.metaController.meetingId,
            controllerContainer.metaController.authToken
        )

        val queryParams = hashMapOf(
            "roomURL" to controllerContainer.metaController.meetingId,
            "peerId" to peerId,
            "authToken" to controllerContainer.metaController.authToken,
            "version" to "0.5.0",
            "EIO" to "4"
        )

        // Only the socket field is replaced; connecting the new socket needs a later connect call.
        socket = createSocket(roomNodeLinkWithQueryParams, queryParams)
    }

    /**
     * Does nothing when init never created a socket, so it can be called at any point in the
     * lifecycle.
     */
    override fun disconnect() {
        if (this::socket.isInitialized) {
            socket.disconnect()
        }
    }

    private fun handleWaitlistPeerClosed(webSocketWaitlistPeerClosed: WebSocketWaitlistPeerClosed) {
        controllerContainer.waitlistController.onWaitlistPeerClosed(webSocketWaitlistPeerClosed)
    }

    private fun handleWaitlistPeerRejected(webSocketWaitlistPeerRejected: WebSocketWaitlistPeerRejected) {
        controllerContainer.waitlistController.onWaitlistPeerRejected(
            webSocketWaitlistPeerRejected
        )
    }

    private fun handleWaitlistPeerAccepted(webSocketWaitlistPeerAccepted: WebSocketWaitlistPeerAccepted) {
        controllerContainer.waitlistController.onWaitlistPeerAccepted(
            webSocketWaitlistPeerAccepted
        )
    }

    private fun handleWaitlistPeerAdded(webSocketWaitlistPeerAdded: WebSocketWaitlistPeerAdded) {
        controllerContainer.waitlistController.onWaitlistPeerAdded(webSocketWaitlistPeerAdded)
    }

    private fun handlePoll(webSocketPollModel: WebSocketPollModel) {
        handleSocketPoll(webSocketPollModel.poll)
    }

    private fun handleSocketPoll(webSocketPoll: WebSocketPoll) {
        controllerContainer.pollsController.onNewPoll(webSocketPoll)
    }

    private fun handleChatMessages(webSocketChatMessagesModel: WebSocketChatMessagesModel) {
        controllerContainer.chatController.handleChatMessages(webSocketChatMessagesModel)
    }

    private fun handleChatMessage(webSocketChatMessage: WebSocketChatMessage) {
        controllerContainer.chatController.handleNewChatMessage(webSocketChatMessage)
    }

    /**
     * A null polls map sends nothing; otherwise each poll takes the same path as a single-poll
     * event.
     */
    private fun handlePolls(webSocketPollsModel: WebSocketPollsModel) {
        webSocketPollsModel.polls?.values?.forEach { socketPoll ->
            handleSocketPoll(socketPoll)
        }
    }

    /**
     * A departing peer is removed from the participant list and also reported to the stage
     * controller along with its stage requests.
     */
    private fun handlePeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel) {
        controllerContainer.participantController.onPeerLeft(webSocketPeerLeftModel)
        controllerContainer.stageController.onRequestToPresentPeerClosed(webSocketPeerLeftModel)

    }

    /**
     * A closed consumer counts as a video mute for the participant. The mediasoup step runs only
     * when sfuUtils implements IDyteMediaSoupUtils and is skipped otherwise.
     */
    private fun handleCloseConsumer(payloadModel: WebSocketConsumerClosedModel) {
        controllerContainer.participantController.onPeerVideoMuted(payloadModel)
        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.handleCloseConsumer(payloadModel)
    }

    /**
     * A pause updates only participant state; the consumer is not passed to the media utilities as
     * in a close.
     */
    private fun handlePauseConsumer(payloadModel: WebSocketConsumerClosedModel) {
        controllerContainer.participantController.onPeerVideoMuted(payloadModel)
    }

    private fun handleResumeConsumer(payloadModel: WebSocketConsumerResumedModel) {
        controllerContainer.participantController.onPeerVideoUnmuted(payloadModel)
    }

    /**
     * A joining peer is reported to both the participant and waitlist controllers.
     */
    private fun handlePeerJoined(meetingPeerUser: WebSocketMeetingPeerUser) {
        controllerContainer.participantController.onPeerJoined(meetingPeerUser)
        controllerContainer.waitlistController.onPeerJoined(meetingPeerUser)
    }

    private fun handleSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel) {
        controllerContainer.participantController.onSelectedPeers(webSocketSelectedPeersModel)
    }

    private fun handleConnectTransport(payloadModel: WebSocketConnectTransportModel) {

    }

    /**
     * Registers the consumer with the mediasoup controller, then hands it and onDone to the SFU
     * utilities. If sfuUtils is not IDyteMediaSoupUtils, onDone is not called here.
     */
    private fun handleNewConsumer(
        webSocketConsumerModel: WebSocketConsumerModel,
        onDone: () -> Unit
    ) {
        controllerContainer.mediaSoupController.onNewConsumer(webSocketConsumerModel)
        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.handleNewConsumer(
            webSocketConsumerModel,
            onDone
        )
    }

    /**
     * Compares the event's peer id with this client's: a match changes the local audio state, and
     * any other id, null included, goes to the participant controller.
     */
    private fun handlePeerMuted(payloadModel: WebSocketPeerMuteModel) {
        if (payloadModel.peerId == controllerContainer.metaController.peerId) {
            controllerContainer.selfController.onAudioDisabled()
        } else {
            controllerContainer.participantController.onPeerAudioMuted(payloadModel)
        }

    }

    private fun handlePeerUnMuted(payloadModel: WebSocketPeerMuteModel) {
        if (payloadModel.peerId == controllerContainer.metaController.peerId) {
            controllerContainer.selfController.onAudioEnabled()
        } else {
            controllerContainer.participantController.onPeerAudioUnmuted(payloadModel)
        }
    }

    /**
     * Marks local video on with the producer id; a missing id throws IllegalArgumentException.
     */
    private fun handleProducerConnect(payloadModel: WebSocketProducerConnectModel) {
        controllerContainer.selfController.onVideoEnabled(requireNotNull(payloadModel.id))
    }

    /**
     * Marks local video off whatever the payload contains.
     */
    private fun handleProducerClosed(webSocketProducerClosedModel: WebSocketProducerClosedModel) {
        controllerContainer.selfController.onVideoDisabled()
    }


    private suspend fun handlePluginEnabled(payloadModel: WebSocketPluginEnabled) {
    }

    private fun handlePluginDisabled(payloadModel: WebSocketPluginDisabled) {
    }

    private fun handlePluginEvent(eventType: String, payloadModel: WebSocketPluginEvent) {
    }

    /**
     * Builds the socket link as roomNodeLink + "?" + key=value pairs joined by "&". Only roomURL
     * goes through the platform URL-encoding helper; peerId and authToken are appended as given.
     */
    private fun getRoomSocketLinkQueryParams(
        roomNodeLink: String,
        peerId: String,
        meetingName: String,
        authToken: String
    ): String {
        val queryParams = mutableMapOf<String, String>()
        // meetingName is the meeting id from the callers, encoded here so it can be placed in the
        // query string.
        queryParams["roomURL"] = controllerContainer.platformUtilsProvider.platformUtils.getUrlEncodedString(meetingName)
        queryParams["peerId"] = peerId
        queryParams["authToken"] = authToken
        queryParams["version"] = "0.5.0"
        queryParams["EIO"] = "4"

        val urlBuilder = StringBuilder(roomNodeLink)
        // Copying into a HashMap means the pairs come out in hash order, not insertion order, so
        // the key order in the link is not fixed.
        val queryParamsMap = HashMap<String, String>()
        for ((key, value) in queryParams) {
            queryParamsMap[key] = value
        }

        // The map always holds the five keys set above, so "?" is always appended.
        if (queryParamsMap.isNotEmpty()) {
            urlBuilder.append("?")
            queryParamsMap.keys.forEachIndexed { index, key ->
                urlBuilder.append(key).append("=").append(queryParamsMap[key])
                // Adds "&" after every pair but the last. With five keys at indexes 0 to 4, "&"
                // follows indexes 0 to 3, which gives four separators and no trailing one.
                if (index < queryParamsMap.keys.size - 1) {
                    urlBuilder.append("&")
                }
            }
        }
        return urlBuilder.toString()
    }

    /**
     * Creates the socket with WebSocket transport and the given query options, then registers one
     * handler per lifecycle event, each built from this controller.
     */
    private fun createSocket(
        roomNodeLink: String,

        params: Map<String, String>
    ): Socket {
        // The handlers are attached inside the builder block, before the socket is returned and
        // before connect can be called.
        return Socket(
            roomNodeLink, SocketOptions(
                params,
                SocketOptions.Transport.WEBSOCKET
            )
        ) { socketBuilder ->
            socketBuilder.on(
                SocketEvent.Connect,
                connectListener(this)
            )
            socketBuilder.on(
                SocketEvent.Connecting,
                connectingListener(this)
            )
            socketBuilder.on(
                SocketEvent.Disconnect,
                disconnectListener(this)
            )
            socketBuilder.on(
                SocketEvent.Error,
                errorListener(this)
            )
            socketBuilder.on(
                SocketEvent.Reconnect,
                reconnectListener(this)
            )
            socketBuilder.on(
                SocketEvent.ReconnectAttempt,
                reconnectAttemptListener(this)
            )
            socketBuilder.on(
                SocketEvent.Ping,
                pingListener(this)
            )
            socketBuilder.on(
                SocketEvent.Pong,
                pongListener(this)
            )
            socketBuilder.on(
                SocketEvent.Message,
                messageListener(this)
            )
            // Besides the standard socket events, a custom server event name gets its own handler.
            socketBuilder.on(
                "event://server-simple-message",
                serverSimpleMessageListener(this)
            )
        }
    }
}
