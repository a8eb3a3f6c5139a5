/*
 * Joins a media meeting room over a socket connection and rejoins it after a network drop. init
 * registers a socket connection listener and starts fetching ICE servers in the background.
 * joinRoom waits for that fetch, then asks for room state, router capabilities and the join
 * itself. If self is not waitlisted, it builds the receive and send transports and notifies the
 * other controllers and event listeners. Socket connection events become meeting events:
 * Reconnecting tears media down, and Reconnected reconnects both sockets with a refreshed peer id
 * and joins again. The lateinit fields pass results from one step to the next, so the steps must
 * run in this order.
 */
package io.evbenor.core.controllers

import io.evbenor.callstats.CallStats
import io.evbenor.core.events.JoinRoomEventPublisher
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.SocketConnectionEvent
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import io.evbenor.core.socket.events.payloadmodel.outbound.CreateWebRTCTransportPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.JoinRoomPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import socket.room.JoinRoomRequest
import socket.room.Peer

/**
 * Controller that owns the join sequence. It also turns socket connection events into meeting room
 * events. joinRoomEventPublisher is optional and is only notified after both media transports
 * exist.
 */
internal class RoomNodeController(
    controllerContainer: IControllerContainer,
    private val callStatsClient: CallStats,
    private val joinRoomEventPublisher: JoinRoomEventPublisher? = null
) :
    BaseController(controllerContainer), IRoomNodeController {
    /**
     * Set only by the fetch launched in init. It is read whenever a transport is created.
     */
    private lateinit var iceServers: List<IceServerData>
    /**
     * Stays null until init runs. In that case joinRoom does not wait for any fetch.
     */
    private var iceServersFetch: Job? = null

    private lateinit var jsonParser: Json
    private lateinit var routerCapabilities: RouterCapabilitiesModel
    private lateinit var roomState: WebSocketRoomStateModel
    private lateinit var webRtcCreateTransportModelConsumer: WebRtcCreateTransportModel
    private lateinit var webRtcCreateTransportModelProducer: WebRtcCreateTransportModel
    private lateinit var joinRoomModel: WebSocketJoinRoomModel
    /**
     * Set to true when a Reconnecting event is handled and back to false once Reconnected handling
     * ends. While it is true, Connected and Disconnected do not raise their meeting events.
     */
    private var reconnectingToMeetingRoom: Boolean = false

    /**
     * Lets the socket controller deliver events to a private handler without exposing that handler
     * on the class.
     */
    private val socketConnectionEventListener = object : SocketConnectionEventListener {
        override fun onConnectionEvent(event: SocketConnectionEvent) {
            this@RoomNodeController.onSocketConnectionEvent(event)
        }
    }

    /**
     * Must run before joinRoom or either transport step, because those read jsonParser, and
     * jsonParser is only assigned here.
     */
    override fun init() {
        jsonParser = BaseApiService.json

        controllerContainer.socketController.addConnectionListener(socketConnectionEventListener)

        // The fetch suspends while its request is in flight, so joinRoom waits for this job to end,
        // whether the fetch succeeded or not.
        iceServersFetch = serialScope.launch {
            try {
                iceServers = getICEServers()
            } catch (exception: Exception) {
                DyteLogger.error("RoomNodeController::init::ice_server_fetch_failed", exception)
            }
        }
    }

    /**
     * Has two paths. Media participants run the full chain: room state, join, both transports,
     * self track, then events and data loading. Everyone else, unless in a livestream, joins with
     * receive transport only. Both paths stop early when self ends up waitlisted.
     */
    override suspend fun joinRoom() {
        // Waits outside the scope context below. A null job, meaning init was never called, means
        // there is nothing to wait for.
        iceServersFetch?.join()
        // Runs the whole sequence in serialScope's context, the same scope the socket event
        // handlers launch into.
        withContext(serialScope.coroutineContext) {
            DyteLogger.info("SelfController.joinRoom")
            if (controllerContainer.selfController.self.shouldJoinMediaRoom()) {
                try {
                    getRoomState()
                    _joinRoom()
                    // _joinRoom sets WAITING when the server waitlists self. Stopping here means
                    // no transport is created until self is admitted.
                    if (controllerContainer.selfController.self.waitListStatus == WaitListStatus.WAITING)
                        return@withContext

                    // Consumption runs first because it loads the router capabilities into the
                    // mediasoup utilities before any transport is built. Production reuses that
                    // loaded state.
                    connectToMediaConsumption()
                    connectToMediaProduction()
                    joinRoomEventPublisher?.publish()

                    DyteLogger.info("room state processed")

                    DyteLogger.info(
                        "can produce audio ? ${controllerContainer.presetController.canPublishAudio()} " +
                            "} video ? ${controllerContainer.presetController.canPublishVideo()}"
                    )

                    // If sfuUtils is not the mediasoup variant, the pair falls back to two nulls,
                    // so the self video track becomes null.
                    val selfTracks = (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.selfTrack ?: Pair(null, null)

                    controllerContainer.selfController.self._videoTrack = selfTracks.second
                    controllerContainer.selfController.onEnteredInRoom()

                    // Livestream data is loaded only after self has entered the room.
                    if (controllerContainer.metaController.meetingType == DyteMeetingType.LIVESTREAM)
                        controllerContainer.liveStreamController.loadData()

                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomJoined(controllerContainer.selfController.self)
                    )

                    controllerContainer.eventController.triggerEvent(DyteEventType.OnMetaUpdate)

                    DyteLogger.info("joined!")

                    // In webinars the stage is joined automatically after the join events have
                    // fired.
                    if (controllerContainer.metaController.meetingType == DyteMeetingType.WEBINAR) {
                        controllerContainer.stageController.stage.join()
                    }

                    // The two permission checks are independent. A user missing both permissions
                    // gets both events.
                    if (!controllerContainer.permissionController.isPermissionGranted(
                            PermissionType.CAMERA
                        )
                    ) {
                        DyteLogger.info("joined without camera permission")
                        controllerContainer.eventController.triggerEvent(
                            DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission
                        )
                    }
                    if (!controllerContainer.permissionController.isPermissionGranted(
                            PermissionType.MICROPHONE
                        )
                    ) {
                        DyteLogger.info("joined without microphone permission")
                        controllerContainer.eventController.triggerEvent(
                            DyteEventType.OnMeetingRoomJoinedWithoutMicPermission
                        )
                    }

                    controllerContainer.pollsController.loadPolls()

                    controllerContainer.chatController.loadChatMessages()

                    (controllerContainer.platformUtilsProvider.mediaUtils)
                        .routeAudioFromSpeakerphone()

                    // Requests the first participant page, index 0, once everything else has run.
                    controllerContainer.participantController.setPage(0)
                } catch (exception: Exception) {
                    DyteLogger.error("RoomNodeController::join_room_error", exception)
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomJoinFailed(exception)
                    )
                }
            } else {
                // A livestream viewer who does not join the media room skips the socket join
                // entirely and only gets polls, chat and the join events. This branch has no
                // try/catch, so failures reach the caller.
                if (controllerContainer.metaController.meetingType != DyteMeetingType.LIVESTREAM) {
                    getRoomState()
                    _joinRoom()
                    if (controllerContainer.selfController.self.waitListStatus == WaitListStatus.WAITING)
                        return@withContext

                    controllerContainer.selfController.onEnteredInRoom()
                    // Only the receive transport is set up; no producing transport is created on
                    // this path.
                    connectToMediaConsumption()
                    controllerContainer.participantController.handleRoomJoined(joinRoomModel)
                    controllerContainer.participantController.setPage(0)
                }

                // In the livestream case this checks the status as it already was, since no join
                // request was sent in this call.
                if (controllerContainer.selfController.self.waitListStatus == WaitListStatus.WAITING)
                    return@withContext

                controllerContainer.pollsController.loadPolls()

                controllerContainer.chatController.loadChatMessages()
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomJoined(controllerContainer.selfController.self)
                )

                controllerContainer.eventController.triggerEvent(DyteEventType.OnMetaUpdate)
            }
        }
    }

    /**
     * Leaving is delegated entirely to the self controller. No socket message is sent from here.
     */
    override fun leaveRoom() {

        controllerContainer.selfController.onLeftFromRoom()
    }

    /**
     * Throws IllegalArgumentException when the response has no ICE server list. init catches and
     * logs it.
     */
    private suspend fun getICEServers(): List<IceServerData> =
        requireNotNull(controllerContainer.apiClient.getICEServers().iceServers)

    /**
     * Events that read or change reconnectingToMeetingRoom, or that rejoin, are launched in
     * serialScope. The others trigger their events at once on the caller's thread.
     */
    private fun onSocketConnectionEvent(event: SocketConnectionEvent) {
        when (event) {
            SocketConnectionEvent.Connected -> {
                serialScope.launch {
                    DyteLogger.info("RoomNodeController::SOCKET_CONNECTED")

                    if (!reconnectingToMeetingRoom) {
                        controllerContainer.eventController.triggerEvent(
                            DyteEventType.OnConnectedToMeetingRoom
                        )
                    }
                }
            }

            SocketConnectionEvent.Connecting -> {
                DyteLogger.info("RoomNodeController::SOCKET_CONNECTING")
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnConnectingToMeetingRoom
                )
            }

            SocketConnectionEvent.ConnectionFailed -> {
                DyteLogger.info("RoomNodeController::SOCKET_CONNECTION_ERROR")
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomConnectionFailed
                )
            }

            is SocketConnectionEvent.Disconnected -> {
                serialScope.launch {
                    DyteLogger.info("RoomNodeController::SOCKET_DISCONNECTED")
                    if (!reconnectingToMeetingRoom) {
                        controllerContainer.eventController.triggerEvent(
                            DyteEventType.OnDisconnectedFromMeetingRoom
                        )
                    }
                }
            }

            // Disconnects the socket controller, then reconnects both sockets under a freshly
            // refreshed peer id. If self had not joined the room, it only clears the flag and
            // reports the reconnection.
            SocketConnectionEvent.Reconnected -> {
                serialScope.launch {
                    DyteLogger.info("RoomNodeController::SOCKET_CONNECTED")
                    controllerContainer.socketController.disconnect()
                    reconnectSocketsWithNewPeerId(controllerContainer.metaController.refreshPeerId())
                    if (!controllerContainer.selfController.roomJoined) {
                        DyteLogger.info("RoomNodeController | not Rejoined meeting room on network reconnection")
                        reconnectingToMeetingRoom = false
                        controllerContainer.eventController.triggerEvent(
                            DyteEventType.OnReconnectedToMeetingRoom
                        )
                        return@launch
                    }

                    (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.handlePreReconnection()
                    sendJoinRoomMessageToSocketService()

                    joinRoom()

                    DyteLogger.info("RoomNodeController | Rejoined meeting room on network reconnection")
                    // Cleared only after joinRoom returns. joinRoom catches its own errors in the
                    // media branch, so a failed rejoin still ends up here.
                    reconnectingToMeetingRoom = false
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnReconnectedToMeetingRoom
                    )
                }
            }

            // Sets the flag first so that later Connected and Disconnected handling stays quiet.
            // It then disconnects the socket service.
            SocketConnectionEvent.Reconnecting -> {
                serialScope.launch {
                    reconnectingToMeetingRoom = true
                    DyteLogger.info("RoomNodeController | Detected network issue. Reconnecting to the meeting room")
                    controllerContainer.socketService.disconnect()
                    // Local media is torn down only if self had joined: self is taken off stage,
                    // audio and video are marked off, video renderers are destroyed and the call
                    // is left.
                    if (controllerContainer.selfController.roomJoined) {
                        controllerContainer.stageController.onRemovedFromStage()
                        controllerContainer.selfController.self._audioEnabled = false
                        controllerContainer.selfController.self._videoEnabled = false
                        controllerContainer.platformUtilsProvider.videoUtils.destroyAll()
                        controllerContainer.sfuUtils.leaveCall()
                    }
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnReconnectingToMeetingRoom)
                }
            }

            is SocketConnectionEvent.ReconnectionAttempt -> {
                // Attempt counts are only logged; they trigger no meeting event.
                DyteLogger.info("RoomNodeController | Attempt ${event.attemptNumber} to reconnect to meeting room")
            }

            is SocketConnectionEvent.ReconnectionAttemptFailed -> {
                DyteLogger.info("RoomNodeController | Attempt ${event.attemptNumber} failed to reconnect to meeting room")
            }

            // The reconnecting flag is not reset here.
            SocketConnectionEvent.ReconnectionFailed -> {
                DyteLogger.info("RoomNodeController | Failed to reconnect to the meeting room")
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomReconnectionFailed
                )
            }
        }
    }

    /**
     * Needs jsonParser and iceServers. It asks the server for a transport with producing true and
     * consuming false. The cast throws ClassCastException if the parsed payload is another type.
     */
    override suspend fun connectToMediaProduction() {
        val producerResponse = controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
            jsonParser.encodeToJsonElement(
                CreateWebRTCTransportPayloadRequestModel.serializer(),
                CreateWebRTCTransportPayloadRequestModel(
                    forceTcp = false,
                    producing = true,
                    consuming = false
                )
            )
        )
        // Stored so the producer transport parameters stay available after this call returns.
        webRtcCreateTransportModelProducer =
            controllerContainer.socketMessageResponseParser.parseResponse(producerResponse).payload as WebRtcCreateTransportModel

        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.createWebRtcTransportProd(
            webRtcCreateTransportModelProducer,
            iceServers
        )
        DyteLogger.info("created produce transport")
    }

    /**
     * Loads routerCapabilities, set by _joinRoom, so _joinRoom must run first. It then requests a
     * consuming-only transport and hands the answer to the receive side.
     */
    private suspend fun connectToMediaConsumption() {
        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.loadRouterRtpCapabilities(
            routerCapabilities
        )

        val consumerResponse = controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
            jsonParser.encodeToJsonElement(
                CreateWebRTCTransportPayloadRequestModel.serializer(),
                CreateWebRTCTransportPayloadRequestModel(
                    forceTcp = false,
                    producing = false,
                    consuming = true
                )
            )
        )

        webRtcCreateTransportModelConsumer =
            controllerContainer.socketMessageResponseParser.parseResponse(consumerResponse).payload as WebRtcCreateTransportModel

        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.createWebRtcTransportRecv(
            webRtcCreateTransportModelConsumer,
            iceServers
        )
        DyteLogger.info("created receive transport")
    }

    /**
     * Sends GET_ROOM_STATE with no payload.
     */
    private suspend fun getRoomState() {
        val roomStateResponse =
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.GET_ROOM_STATE,
                null
            )
        roomState =
            controllerContainer.socketMessageResponseParser.parseResponse(roomStateResponse).payload as WebSocketRoomStateModel
        // The meta controller's room UUID is only overwritten when the response carries one. A
        // missing UUID keeps the previous value.
        roomState.roomState?.roomUUID?.let { controllerContainer.metaController.roomUuid = it }
        DyteLogger.info("room state received")

        // Participants are seeded from room state before the join request is sent.
        controllerContainer.participantController.handleRoomState(roomState)
    }

    /**
     * Fetches router capabilities and sends the join request with device, name, mute state and
     * those capabilities. It then either marks self as waiting or hands the join answer to the
     * participant, waitlist and stage controllers.
     */
    private suspend fun _joinRoom() {
        val routerCapabilitiesResponse = controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES,
            null
        )
        routerCapabilities =
            controllerContainer.socketMessageResponseParser.parseResponse(routerCapabilitiesResponse).payload as RouterCapabilitiesModel
        DyteLogger.info("received and processed router capabilities")

        val joinRoomPayload = JoinRoomPayloadRequestModel()
        joinRoomPayload.device = Device(
            osName = controllerContainer.platformUtilsProvider.platformUtils.osName,
            osVersionName = controllerContainer.platformUtilsProvider.platformUtils.osVersion
        )
        joinRoomPayload.displayName = controllerContainer.selfController.self.name
        // The server expects a muted flag, so enabled audio maps to false. For example,
        // audioEnabled true gives audioMuted false.
        joinRoomPayload.audioMuted = !controllerContainer.selfController.self.audioEnabled
        joinRoomPayload.rtpCapabilities = routerCapabilities

        val joinRoomPayloadJson = jsonParser.encodeToJsonElement(
            JoinRoomPayloadRequestModel.serializer(),
            joinRoomPayload
        )

        val joinRoomResponse =
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.JOIN_ROOM,
                joinRoomPayloadJson
            )
        joinRoomModel =
            controllerContainer.socketMessageResponseParser.parseResponse(joinRoomResponse).payload as WebSocketJoinRoomModel

        DyteLogger.info("join room done!")

        // A null waitlisted counts as not waitlisted. If self was already ACCEPTED, a waitlisted
        // answer is ignored. For example, waitlisted true with status ACCEPTED continues to the
        // handlers.
        if (joinRoomModel.waitlisted == true && controllerContainer.selfController.self._waitListStatus != WaitListStatus.ACCEPTED) {
            DyteLogger.info("aww snap, I'm in waiting room!")
            controllerContainer.selfController.self._waitListStatus = WaitListStatus.WAITING
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnSelfWaitListStatusUpdate(WaitListStatus.WAITING)
            )
            // Returning here skips the handlers and the start timestamp, so a waitlisted join
            // leaves them untouched.
            return
        }

        controllerContainer.participantController.handleRoomJoined(joinRoomModel)
        controllerContainer.waitlistController.handleRoomJoined(joinRoomModel)
        controllerContainer.stageController.handleRoomJoined(joinRoomModel)

        // Throws IllegalArgumentException if an admitted join answer lacks startedAt. In the media
        // branch that becomes OnMeetingRoomJoinFailed.
        controllerContainer.metaController.setMeetingStartedTimestamp(
            requireNotNull(joinRoomModel.startedAt)
        )
    }

    /**
     * Announces self to the separate socket service using the current peer id, user id, name and
     * room UUID. The request is encoded to bytes with its ADAPTER.
     */
    internal suspend fun sendJoinRoomMessageToSocketService() {

        val joinRoomRequest = JoinRoomRequest(
            Peer(
                controllerContainer.metaController.peerId,
                controllerContainer.selfController.self.userId,
                controllerContainer.selfController.self.name,
            ),
            controllerContainer.metaController.roomUuid
        )

        // Failures are logged only, so the reconnection flow continues to joinRoom even if this
        // request fails.
        try {
            controllerContainer.socketService.requestResponse(
                SocketServiceUtils.RoomEvent.JOIN_ROOM.id,
                JoinRoomRequest.ADAPTER.encode(joinRoomRequest)
            )
        } catch (exception: Exception) {
            DyteLogger.error(
                "RoomNodeController::sendJoinRoomMessageToSocketService::failed",
                exception
            )
        }
    }

    /**
     * Both URLs are refreshed before either socket connects, so each connection uses the new peer
     * id.
     */
    private suspend fun reconnectSocketsWithNewPeerId(peerId: String) {
        controllerContainer.socketController.refreshUrl(peerId)
        controllerContainer.socketService.refreshUrl(peerId)
        controllerContainer.socketController.connect()
        controllerContainer.socketService.connect()
    }
}
