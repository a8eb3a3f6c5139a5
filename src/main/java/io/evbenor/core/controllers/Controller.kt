/*
 * Builds every controller of a meeting in the order their constructors need and drives the
 * lifecycle through them. init fetches participant and room node data, picks the Hive or room-node
 * path, wires each feature's socket handler for it, connects the sockets and builds plugins, then
 * completes initDone. joinRoom awaits initDone, so a join issued during init runs after it.
 * leaveRoom tears down the call and sockets; release clears them, flushes logs, disposes events
 * and replaces initDone.
 */
package io.evbenor.core.controllers

import io.evbenor.callstats.CallStats
import io.evbenor.core.ControllerScopeProvider
import io.evbenor.core.chat.DefaultChatSocketHandler
import io.evbenor.core.events.JoinRoomEventBus
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.hive.DefaultHiveNodeSocketHandler
import io.evbenor.core.hive.DefaultHiveSFUSocketHandler
import io.evbenor.core.host.HostSocketHandlerFactory
import io.evbenor.core.media.DyteHive
import io.evbenor.core.media.DyteMediaSoup
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.ApiClient
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.IApiClient
import io.evbenor.core.network.PresignedUrlApiService
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.observability.IDyteTracer
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.platform.IDyteSFUUtils
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.plugins.RoomNodePluginsController
import io.evbenor.core.plugins.socketservice.DefaultPluginsSocketHandler
import io.evbenor.core.plugins.socketservice.SocketServicePluginsController
import io.evbenor.core.polls.PollsSocketHandler
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.SocketMessageResponseParser
import io.evbenor.core.socket.socketservice.DefaultSocketService
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.StageSocketHandler
import kotlinx.coroutines.CompletableDeferred

/**
 * The hub: creates every controller in the order their constructors need, and runs the meeting's
 * lifecycle (init, join, leave, release) through them.
 */
internal class Controller(
    override val platformUtilsProvider: IDytePlatformUtilsProvider
) : ControllerScopeProvider(), IController, IControllerContainer {

    /**
     * Built with the object, before any init, so init can trigger its started and failed events
     * even when the platform setup throws.
     */
    override val eventController = EventController(this)
    /**
     * Also built at construction; init calls it for the participant info, the room node data and,
     * on the room-node path, the plugin catalogue.
     */
    override val apiClient: IApiClient = ApiClient(this)
    override val socketMessageResponseParser: ISocketMessageResponseParser = SocketMessageResponseParser()
    override val tracer = object : IDyteTracer {}

    /**
     * These lateinit fields are set only while init runs; reading one before that point, or after
     * an init that threw earlier, throws UninitializedPropertyAccessException.
     */
    override lateinit var metaController: IMetaController
    override lateinit var presetController: IPresetController
    override lateinit var selfController: ISelfController
    override lateinit var permissionController: IPermissionController
    override lateinit var waitlistController: IWaitlistController
    override lateinit var participantController: IParticipantController
    override lateinit var recordingController: IRecordingController
    override lateinit var connectionController: IConnectionController
    override lateinit var mediaSoupController: IMediaSoupController
    override lateinit var liveStreamController: ILiveStreamController
    override lateinit var socketController: ISocketController
    override lateinit var socketService: SocketService
    override lateinit var stageController: IStageController
    override lateinit var hostController: IHostController
    override lateinit var chatController: IChatController
    override lateinit var pollsController: IPollController
    override lateinit var sfuUtils: IDyteSFUUtils
    override lateinit var roomNodeController: IRoomNodeController
    override lateinit var pluginsController: PluginsController

    /**
     * Kept as concrete types because the chat and polls getters read their chat and poll
     * properties, which IChatController and IPollController don't declare.
     */
    private lateinit var chatControllerImpl: ChatController
    private lateinit var pollControllerImpl: PollController

    /**
     * Completed when an init has finished, so that a joinRoom queued behind a suspended init waits
     * for it.
     */
    private var initDone = CompletableDeferred<Unit>()
    /**
     * Records whether init connected the room socket, so leaveRoom disconnects it only then;
     * release leaves it as it is.
     */
    private var usesRoomSocket = false

    /**
     * The getters from here to stage read lateinit fields, so each one throws until init has set
     * its controller.
     */
    override val self: DyteSelfParticipant get() = selfController.self
    override val meetingParticipant: DyteRoomParticipants get() = participantController.meetingRoomParticipants
    override val chat: DyteChat get() = chatControllerImpl.chat
    override val polls: DytePoll get() = pollControllerImpl.poll
    override val stage: DyteStage get() = stageController.stage
    override val recording = DyteRecording(this)
    override val meta = DyteMeta(this)
    override val plugins = DytePlugins(this)
    override val liveStream = DyteLiveStream(this)

    /**
     * Both public inits build the same MeetingConfig: audio and video come from the input, the
     * other two flags are false, and only the v1 input also sets roomName.
     */
    override suspend fun init(dyteMeetingInfoV2: DyteMeetingInfoV2) {
        with(dyteMeetingInfoV2) {
            init(MeetingInfo(authToken, MeetingConfig(enableAudio, enableVideo, false, false), baseUrl))
        }
    }

    override suspend fun init(dyteMeetingInfo: DyteMeetingInfo) {
        with(dyteMeetingInfo) {
            init(MeetingInfo(authToken, MeetingConfig(enableAudio, enableVideo, false, false), baseUrl)
                .also { it.roomName = roomName })
        }
    }

    private suspend fun init(meetingInfo: MeetingInfo) {
        // Triggered before the try, so a started event comes first even when the platform setup
        // fails; anything thrown inside the try triggers the failed event.
        eventController.triggerEvent(DyteEventType.OnMeetingRoomInitStarted)
        try {
            platformUtilsProvider.init(this)
            platformUtilsProvider.mediaUtils.init()

            // MetaController is built and initialized before the logger and before the first API
            // call.
            metaController = MetaController(meetingInfo, this).also { it.init() }
            DyteLogger.init(this)

            // The participant info feeds the meta controller, the logger's post-init info,
            // PresetController and SelfController, so it is fetched before all of them.
            val participantInfo: ParticipantInfo = apiClient.getParticipantInfo()
            metaController.setParticipantInfo(participantInfo)
            DyteLogger.setPostInitInfo(participantInfo.organizationId, metaController.roomName)

            // Only the permission, participant and self controllers are initialized as they are
            // built; the others in this block are only constructed, and recording is initialized
            // later.
            permissionController = PermissionController(this).also { it.init() }
            waitlistController = WaitlistController(this)
            participantController = ParticipantController(this).also { it.init() }
            val recordingImpl = RecordingController(this)
            recordingController = recordingImpl
            connectionController = ConnectionController(this)
            mediaSoupController = MediaSoupController(this)
            liveStreamController = LiveStreamController(this)
            socketController = SocketController(this)
            presetController = PresetController(participantInfo, this)
            selfController = SelfController(participantInfo, this).also { it.init() }

            val roomNodeData = apiClient.getRoomNodeData()
            // Only an explicit true picks Hive; null and false both select the room-node path.
            val useHive = roomNodeData.useHive == true
            metaController.setIsHive(useHive)
            metaController.meetingTitle = roomNodeData.title.orEmpty()

            // The socket service lives on the backend's host: the app's base URL without its
            // version, over WebSocket.
            socketService = DefaultSocketService(
                metaController.baseUrlWithoutVersion.replaceFirst("http", "ws"),
                metaController.peerId,
                metaController.roomName,
                metaController.authToken,
                useHive,
            )
            // The Hive path carries chat, polls and plugins over the socket service; the room-node
            // path over the room node's socket.
            val server = if (useHive) {
                DefaultChatSocketHandler.MEETING_SOCKET_SOCKET_SERVICE
            } else {
                DefaultChatSocketHandler.MEETING_SOCKET_ROOM_NODE
            }
            stageController = StageController(StageSocketHandler(socketService, this), this).also { it.init() }
            // The factory gets the path flag and both sockets, and picks the host handler for that
            // path.
            hostController = HostController(this, HostSocketHandlerFactory().create(useHive, socketService, socketController))
            // Chat gets the path's server constant, both sockets, the meta controller and a
            // presigned-URL service whose base URL is derived from the meta base URL.
            chatControllerImpl = ChatController(
                this,
                DefaultChatSocketHandler(
                    server, socketController, socketService, metaController, platformUtilsProvider,
                    socketMessageResponseParser
                ),
                PresignedUrlApiService(PresignedUrlApiService.getBaseUrl(metaController.baseUrl)),
            )
            chatController = chatControllerImpl
            chatControllerImpl.init()
            pollControllerImpl = PollController(this, PollsSocketHandler(server, socketService, this))
            pollsController = pollControllerImpl
            pollControllerImpl.init()
            recordingImpl.init()

            // One CallStats and one JoinRoomEventBus serve the meeting: the SFU utilities get
            // callStats on both paths and RoomNodeController also gets it; the bus goes to the
            // room node controller and the plugins controller.
            val callStats = CallStats()
            val joinRoomEvent = JoinRoomEventBus()
            if (useHive) {
                sfuUtils = DyteHive(callStats, DefaultHiveSFUSocketHandler(socketService)).also { it.init(this) }
                roomNodeController = HiveController(this, DefaultHiveNodeSocketHandler(socketService), joinRoomEvent)
            } else {
                sfuUtils = DyteMediaSoup(callStats).also { it.init(this) }
                roomNodeController = RoomNodeController(this, callStats, joinRoomEvent)
            }
            roomNodeController.init()
            // The room node carries the room-node path's meeting and, on both paths, what always goes
            // over the room socket: stage requests, waiting-room decisions and pages.
            usesRoomSocket = !useHive || roomNodeData.roomNodeLink != null
            if (usesRoomSocket) {
                (socketController as SocketController).init(roomNodeData)
                socketController.connect()
            }
            socketService.connect()

            pluginsController = if (useHive) {
                SocketServicePluginsController(
                    metaController.meetingTitle, metaController.roomName, participantInfo.organizationId,
                    emptySet(), apiClient, DefaultPluginsSocketHandler(socketService), joinRoomEvent, this
                )
            } else {
                // Every plugin of the catalogue is served over the room node on this path.
                val v1Plugins = apiClient.getPlugins().data.plugins.map { it.id }.toSet()
                RoomNodePluginsController(
                    v1Plugins, apiClient, BaseApiService.json, socketController, socketMessageResponseParser,
                    joinRoomEvent, this
                )
            }
            pluginsController.init()

            // The completed event is triggered before initDone completes and lets a waiting
            // joinRoom continue.
            eventController.triggerEvent(DyteEventType.OnMeetingRoomInitCompleted)
            initDone.complete(Unit)
        } catch (e: Exception) {
            eventController.triggerEvent(DyteEventType.OnMeetingRoomInitFailed(e))
            // A failed init fails initDone too, so a waiting or later joinRoom throws the same
            // exception instead of hanging; a CompletableDeferred completes only once, so this
            // holds until release replaces it.
            initDone.completeExceptionally(e)
            throw e
        }
    }

    override suspend fun joinRoom() {
        // Suspends until an init completes; after a failed init it throws that init's exception.
        initDone.await()
        val roomNode = roomNodeController
        if (roomNode is RoomNodeController) {
            eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinStarted)
        }
        roomNode.joinRoom()
        // The socket-service join names the room by the uuid that the room node's room state gave.
        if (roomNode is RoomNodeController && selfController.roomJoined) {
            roomNode.sendJoinRoomMessageToSocketService()
        }
    }

    /**
     * The callback is chosen from roomJoined after the join returns; if joinRoom throws, neither
     * one runs.
     */
    override suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: () -> Unit) {
        joinRoom()
        if (selfController.roomJoined) onRoomJoined() else onRoomJoinFailed()
    }

    override suspend fun leaveRoom() {
        // Teardown order: leave the room node, then mark self as left on the Hive path, then
        // destroy the video views, leave the SFU call, close the room socket if init connected it,
        // and close the socket service; OnMeetingRoomLeave comes last.
        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeaveStarted)
        roomNodeController.leaveRoom()
        if (roomNodeController is HiveController) selfController.onLeftFromRoom()
        platformUtilsProvider.videoUtils.destroyAll()
        sfuUtils.leaveCall()
        if (usesRoomSocket) socketController.disconnect()
        socketService.disconnect()
        eventController.triggerEvent(DyteEventType.OnMeetingRoomLeave)
    }

    override suspend fun release() {
        // Checks isInitialized so that release also works after an init that threw before the
        // sockets were set, or after no init at all.
        if (::socketController.isInitialized) socketController.clear()
        if (::socketService.isInitialized) socketService.clear()
        DyteLogger.pushAllNow()
        eventController.dispose()
        // A fresh deferred lets a later init and joinRoom pair run again; a joinRoom already
        // waiting still holds the old deferred, and this does not release it.
        initDone = CompletableDeferred()
    }
}
