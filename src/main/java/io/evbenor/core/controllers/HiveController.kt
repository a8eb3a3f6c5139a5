/*
 * Runs one participant's side of a room joined over the hive media path. joinRoom sends the join
 * request and sets up transports. completeJoinRoom then turns the server's participant list into
 * room state, publishes the local mic and camera, and hands every announced remote producer to
 * createConsumer. Socket broadcasts registered at construction keep participant, pinning and
 * recording state current, and keep peerProducers in step with the consumers held by hiveUtils.
 * activatePeer, deactivatePeer, consumePeer and closeConsumers open and close consumers as peers
 * move in and out of the grid, with activatedProducingPeerIds recording which peers already have
 * consumers requested. The roomJoined flag gates nearly all broadcast handling, and consumer
 * creation is serialised by consumerMutex on a one-thread coroutine scope.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.JoinRoomEventPublisher
import io.evbenor.core.hive.HiveNodeSocketHandler
import io.evbenor.core.media.IDyteHive
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.payloadmodel.inbound.MeetingPeerFlags
import io.evbenor.core.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RoomState
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtpTransceiverDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import media.ProducerKind
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.PeerJoinBroadcastResponse
import media.edge.PeerJoinCompleteRequest
import media.edge.PeerJoinRequest
import media.edge.PeerLeaveBroadcastResponse
import media.edge.PeerProducerCloseBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse
import media.edge.PeerProducerToggleBroadcastResponse
import media.edge.RecordingStartedBroadcastResponse
import media.edge.RecordingStoppedBroadcastResponse
import media.edge.SelectedPeersDiffResponse
import media.edge.SelectedPeersResponse
import socket.room.BroadcastMessage

internal class HiveController(
    controllerContainer: IControllerContainer,
    private val socketHandler: HiveNodeSocketHandler,
    private val joinRoomEventPublisher: JoinRoomEventPublisher? = null,
) : BaseController(controllerContainer), IRoomNodeController {
    val logger = DyteLogger

    private var iceServers: List<IceServerData>? = null
    /**
     * The cast runs during construction, so a container whose sfuUtils is not an IDyteHive fails
     * here with ClassCastException before any listener is registered.
     */
    val hiveUtils: IDyteHive = controllerContainer.sfuUtils as IDyteHive
    private val maxPreferredStreams = 6

    // We can use this to keep track of all the producing peers for which we have requested a consumer
    // If any consumePeer is called for a peer which is currently in these lists, nothing will happen
    // If it is not in these lists, we will create a consumer for this Producer
    // We will add it to the list once a consumer is created
    // At any point of time, if we want to Close a consumer, we will remove it from this list
    // List of peer ids for which we have requested a consumer
    private var activatedProducingPeerIds: MutableSet<String> = mutableSetOf()

    /**
     * Set true near the end of a successful completeJoinRoom and set false by leaveRoom. Every
     * broadcast listener except the room-message one returns at once while this is false, so
     * events that arrive before the join or after leaving are dropped, not queued.
     */
    private var roomJoined: Boolean = false

    // Producers announced by remote peers
    private var peerProducers: MutableList<PeerProducerMeta> = mutableListOf()

    /**
     * Read once when the controller is built. Broadcasts are compared against this value to skip
     * events about our own peer.
     */
    private val peerId: String = controllerContainer.selfController.self.id

    /**
     * True from the start of joinRoom until completeJoinRoom finishes or fails. reconnectTransport
     * returns without doing anything while it is set, so a reconnect request cannot tear down the
     * transports the join is still building.
     */
    private var roomJoiningInProgress = false

    /**
     * Held around hiveUtils.handleNewConsumer in createConsumer and around hiveUtils.consumePeer
     * in activatePeer, so those consumer creations never interleave with each other.
     */
    private val consumerMutex = Mutex()
    /**
     * Serial context: createConsumer's launches and the internal event collector run one at a
     * time on it.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "HiveController"))

    /**
     * Runs during construction, so the internal event collector and all socket listeners exist
     * before joinRoom is ever called. The roomJoined flag keeps the listeners inert until then.
     */
    init {
        coroutineScope.launch {
            handleHiveInternalEvents()
        }
        handleSocketEvents()
    }

    override fun init() {
    }

    override suspend fun connectToMediaProduction() {
    }

    /**
     * Transports left over from an earlier session are stopped first. Then the join request is
     * sent, transports are set up only after that call returns, and completeJoinRoom runs last. An
     * Exception from these steps clears roomJoiningInProgress and emits OnMeetingRoomJoinFailed.
     */
    override suspend fun joinRoom() {
        hiveUtils.stopAllTransports()
        roomJoiningInProgress = true
        logger.info("HiveController: Join room started")

        this.controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinStarted)

        try {
            val peerJoinRequest = PeerJoinRequest(
                controllerContainer.selfController.self.name,
                false,
                ""
            )

            socketHandler.joinRoom(peerJoinRequest)

            hiveUtils.setupTransports()
            // completeJoinRoom catches its own exceptions and reports them itself, so its failures
            // never reach the catch blocks below.
            completeJoinRoom()
        } catch (e: Error) {
            logger.error("HiveController: Error on sending join room request: $e")
        } catch (e: Exception) {
            roomJoiningInProgress = false
            logger.error("HiveController: join room failed", e)
            this.controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinFailed(e))
        }
    }

    /**
     * Turns the join response into local state in a fixed order: room metadata, self, existing
     * peers, then the joined flags. After that it publishes local media, applies the selected
     * peers, emits OnMeetingRoomJoined, creates consumers for existing producers, and only then
     * refreshes the grid and loads polls and chat. Any Exception along the way clears
     * roomJoiningInProgress and emits OnMeetingRoomJoinFailed.
     */
    internal suspend fun completeJoinRoom() {
        try {
            val joinComplete = PeerJoinCompleteRequest()
            // A null response makes the !! throw NullPointerException, which the catch at the end
            // of this method reports as a failed join.
            val peerJoinResponse = socketHandler.completeJoinRoom()!!
            // A peer counts as unmuted only if it has an AUDIO producer that is neither paused nor
            // screen share. Example: producers [audio, paused] give audioMuted true; [audio,
            // unpaused, screen_share] also give true; [audio, unpaused, not screen share] give
            // false.
            val oldPeers = peerJoinResponse.participants.map {
                WebSocketMeetingPeerUser(
                    id = it.peer_id,
                    userId = it.user_id,
                    name = it.display_name,
                    isHost = false,
                    flags = MeetingPeerFlags(
                        isHandRaisingAllowed = false
                    ),
                    audioMuted = it.producer_states.none { p -> p.kind == ProducerKind.AUDIO && !p.pause && !p.screen_share },
                    participantMetadata = MeetingPeerMetadata("", "")
                )
            }

            // The room UUID is stored only when the response carries one; otherwise the previous
            // value on metaController is kept.
            peerJoinResponse.room_state?.room_uuid?.let { controllerContainer.metaController.roomUuid = it }
            // A recording already running at join time is reported through the same
            // onRecordingPeerJoined call that the recording-started broadcast uses.
            if (peerJoinResponse.room_state?.is_recording == true) {
                this.controllerContainer.recordingController.onRecordingPeerJoined()
            }

            // The hive response is reshaped into the WebSocketRoomStateModel form, so
            // participantController.handleRoomState can take hive peers the same way it takes
            // room-node peers.
            val oldRoomState = WebSocketRoomStateModel(
                RoomState(
                    displayTitle = peerJoinResponse.room_state?.display_title,
                    peers = oldPeers,
                    roomUUID = peerJoinResponse.room_state?.room_uuid,
                    roomName = peerJoinResponse.room_state?.room_name
                )
            )

            // Self is added before the peers, as on the room-node path.
            this.controllerContainer.participantController.onSelfJoined()
            this.controllerContainer.participantController.handleRoomState(oldRoomState)


            // The publisher is optional and defaults to null, so this step is skipped unless one
            // was passed to the constructor.
            if (joinRoomEventPublisher != null) {
                joinRoomEventPublisher.publish()
            }

            // Both flags flip before media is published and consumers are created. From here on,
            // broadcasts are handled and reconnectTransport is no longer blocked.
            roomJoiningInProgress = false
            roomJoined = true

            // Whenever the preset allows audio, a mic track is created and shared. If self audio
            // is off, the producer is paused right away rather than skipped, so it still exists
            // for a later unmute.
            if (this.controllerContainer.presetController.canPublishAudio()) {
                val track = this.controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
                hiveUtils.shareMic(track)
                // When self audio is already on, only OnSelfAudioUpdate is emitted; the mic
                // producer stays running.
                if (this.controllerContainer.selfController.self._audioEnabled) {
                    this.controllerContainer.selfController.self._audioEnabled = true
                    this.controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
                } else {
                    hiveUtils.pauseMic()
                }
            }
            val videoEnableByDeveloper = this.controllerContainer.metaController.isVideoEnabled
            // A camera producer is created only when all three hold: the preset allows video,
            // metaController.isVideoEnabled is set, and self video is on. If any is false, no
            // camera track is requested at this point.
            if (this.controllerContainer.presetController.canPublishVideo() && videoEnableByDeveloper && controllerContainer.selfController.self._videoEnabled) {
                val videoTrack = this.controllerContainer.platformUtilsProvider.mediaUtils.getVideoTrack()
                hiveUtils.shareCam(videoTrack)
            }

            // selfTrack is a pair; only its second element is used, and it becomes the self
            // participant's video track.
            val selfTracks = hiveUtils.selfTrack

            this.controllerContainer.selfController.self._videoTrack = selfTracks.second

            // The initial selection comes from the join response, with audio_peers used as
            // peerIds. Later changes arrive through the selected-peer and selected-peer-diff
            // broadcasts.
            controllerContainer.participantController.onSelectedPeers(
                WebSocketSelectedPeersModel(
                    peerIds = peerJoinResponse.selected_peers?.audio_peers,
                    compulsoryPeers = peerJoinResponse.selected_peers?.compulsory_peers
                )
            )

            this.controllerContainer.selfController.onEnteredInRoom()

            if (this.controllerContainer.metaController.meetingType === DyteMeetingType.LIVESTREAM) {
                this.controllerContainer.liveStreamController.loadData()
            }

            this.controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoined(this.controllerContainer.selfController.self))

            // Each producer of each existing participant goes through createConsumer. Any kind
            // other than AUDIO becomes "video", and the pause and screen-share flags pass through
            // unchanged.
            peerJoinResponse.participants.forEach {
                it.producer_states.forEach { producerState ->
                    val producerMeta = PeerProducerMeta(
                        producerState.producer_id,
                        if (producerState.kind == ProducerKind.AUDIO) "audio" else "video",
                        producerState.pause,
                        producerState.screen_share,
                        it.peer_id
                    )
                    createConsumer(producerMeta)
                }
            }
            // createConsumer only launches its work, so consumers may still be in flight when the
            // grid is refreshed here.
            this.controllerContainer.participantController.refreshGridParticipantsHive()

            // Missing camera or microphone permission does not stop the join; it only adds an
            // extra event after OnMeetingRoomJoined.
            if (!this.controllerContainer.permissionController.isPermissionGranted(
                    PermissionType.CAMERA
                )
            ) {
                logger.info("HiveController: Joined without camera permission")
                this.controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission)
            }

            if (!this.controllerContainer.permissionController.isPermissionGranted(PermissionType.MICROPHONE)) {
                logger.info("HiveController: Joined without microphone permission")
                this.controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinedWithoutMicPermission)
            }
            this.controllerContainer.pollsController.loadPolls()
            this.controllerContainer.chatController.loadChatMessages()

            logger.info("HiveController: Join room completed")
        } catch (error: Exception) {
            roomJoiningInProgress = false
            logger.error("HiveController: join room failed", error)
            this.controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRoomJoinFailed(error))
        }
    }

    /**
     * Every producer is recorded in peerProducers, even when no consumer is made now, so
     * activatePeer can find it later. Audio and screen-share producers are consumed at once;
     * camera video is consumed only if its peer is in the active grid. Example: a camera producer
     * from a peer outside the grid is just stored until activatePeer runs for that peer. The
     * launch goes onto the one-thread scope and the mutex is held around handleNewConsumer, so
     * these consumer creations run one at a time.
     */
    private fun createConsumer(producerMeta: PeerProducerMeta) {
        peerProducers.add(producerMeta)
        // IF we get a producer
        // Then, first check if it is an audio or screenshare producer, if so, consume it
        // If it is of type video then we check only if this peer is present in the active grid participants
        // If it is present, we consume it
        // Else, we ignore it right now, and will inspect only during activatePeers
        if (producerMeta.kind.equals("audio") || producerMeta.screenShare || this.controllerContainer.participantController.currentActiveGridParticipantsHive.contains(producerMeta.peerId)) {
            logger.info("HiveDebug: handling new consumer")
            coroutineScope.launch {
                consumerMutex.withLock {
                    hiveUtils.handleNewConsumer(
                        HiveConsumerOptions(
                            null,
                            producerMeta.producerId,
                            producerMeta.peerId,
                            if (producerMeta.kind.equals("audio")) {
                                MediaStreamTrackKind.Audio
                            } else {
                                MediaStreamTrackKind.Video
                            },
                            producerMeta.paused,
                            mutableMapOf(
                                "screenShare" to producerMeta.screenShare
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Builds eleven listeners and passes them positionally to subscribeToBroadcasts, so reordering
     * the arguments changes which parameter receives which listener. Each listener catches its own
     * errors, so a null payload hitting a !! or an undecodable message is only logged and never
     * reaches the socket layer.
     */
    private fun handleSocketEvents() {
        val onPeerJoinedBroadcast = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                logger.info("HiveDebug: Peer Joined Broadcast")
                // The log line is written before the roomJoined check, so it also shows for
                // broadcasts that are then ignored.
                if (!roomJoined) return
                try {
                    val peerJoined =
                        PeerJoinBroadcastResponse.ADAPTER.decode(payload!!).participant
                    logger.info("HiveController: Got peer joined with Id: ${peerJoined?.peer_id}")
                    // The server's echo of our own join is ignored, so the self participant is
                    // never added as a remote peer.
                    if (peerId == peerJoined?.peer_id) return
                    val dyteParticipant = WebSocketMeetingPeerUser(
                        id = peerJoined?.peer_id,
                        name = peerJoined?.display_name,
                        userId = peerJoined?.user_id,
                        isHost = false,
                        flags = MeetingPeerFlags(),
                        participantMetadata = MeetingPeerMetadata(
                            "",
                            ""
                        )
                    )
                    this@HiveController.controllerContainer.participantController.onPeerJoined(
                        dyteParticipant
                    )
                    // onPeerJoinedUpdate is launched on serialScope rather than awaited, so this
                    // listener returns without waiting for it.
                    serialScope.launch { onPeerJoinedUpdate(this@HiveController) }
                } catch (e: Throwable) {
                    logger.info("HiveController: Error in peer joined broadcast")
                }
            }
        }

        val onPeerProducerCreateBroadcast = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    val res = PeerProducerCreateBroadcastResponse.ADAPTER.decode(payload!!)
                    if (res.participant_id == peerId) return

                    val producerState =
                        res.producer_state

                    logger.info("HiveController: Producer created broadcast: " + res.participant_id + "Producer id: " + producerState?.producer_id)
                    // A producer from a peer not yet among the joined participants is only logged;
                    // it is still passed to createConsumer below.
                    val peerWhoProduced =
                        this@HiveController.controllerContainer.participantController.meetingRoomParticipants.joined.find { participant ->
                            participant.id == res.participant_id
                        } ?: run {
                            logger.info(
                                "Peer not found for producer " + producerState?.producer_id + " "
                            )
                        }
                    // A broadcast without producer_state throws at the !! and ends in the catch,
                    // so no consumer is made.
                    val producerMeta = PeerProducerMeta(
                        producerState!!.producer_id,
                        if (producerState.kind == ProducerKind.AUDIO) "audio" else "video",
                        producerState.pause,
                        producerState.screen_share,
                        res.participant_id
                    )
                    logger.info("HiveDebug: Producer meta ${producerMeta.kind}")
                    createConsumer(
                        producerMeta
                    )
                } catch (e: Throwable) {
                    logger.info("HiveController: Error in peer producer create broadcast")
                }
            }
        }
        val onPeerProducerToggleBroadcast = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                if (!roomJoined) return

                try {
                    val res = PeerProducerToggleBroadcastResponse.ADAPTER.decode(payload!!)
                    if (res.participant_id == peerId) return
                    val producerState = res.producer_state
                    // Any kind other than AUDIO maps to Video, including the case where
                    // producer_state is null.
                    val convertedKind = if (producerState?.kind == ProducerKind.AUDIO) {
                        MediaStreamTrackKind.Audio
                    } else {
                        MediaStreamTrackKind.Video
                    }

                    logger.info("HiveController: Producer toggle broadcast: " + res.participant_id + " producer id: " + producerState?.producer_id)
                    // Find the peer who produced this among the joined peers, then update the producer meta, and check if the consumer exists
                    // for this producer

                    val participantWhoseProducerToggled =
                        this@HiveController.controllerContainer.participantController.meetingRoomParticipants.joined.find { participant ->
                            participant.id == res.participant_id
                        } ?: return

                    val state = producerState!!

                    // Only audio toggles change the participant's mute state; video toggles only
                    // affect the pause state of consumers.
                    if (state.kind == ProducerKind.AUDIO) {
                        if (state.pause) {
                            this@HiveController.controllerContainer.participantController.onPeerAudioMuted(
                                WebSocketPeerMuteModel(participantWhoseProducerToggled.id)
                            )
                        } else {
                            this@HiveController.controllerContainer.participantController.onPeerAudioUnmuted(
                                WebSocketPeerMuteModel(participantWhoseProducerToggled.id)
                            )
                        }
                    }

                    // Check if this producer meta exists in the list of producers
                    // If it is, then we must get the updated producer meta and store it
                    // If not, no need

                    val producer =
                        peerProducers.find { producer -> producer.producerId == state.producer_id }
                    // Keeping the stored pause flag current lets activatePeer resume only
                    // consumers whose producer is really unpaused.
                    producer?.paused = state.pause

                    // Consumers are matched on both producer id and track kind.
                    val consumersForThisProducer = hiveUtils.consumers.values.filter { consumer ->
                        consumer.producerId == state.producer_id && consumer.kind === convertedKind
                    }

                    // Only consumers whose paused flag differs from the producer's get
                    // handleProducerToggle. Each call is launched on a fresh Default-dispatcher
                    // scope, outside the serial scope and outside consumerMutex.
                    consumersForThisProducer.forEach { consumer ->
                        if (consumer.paused != state.pause) {
                            logger.info("HiveController: Consumer state is mismatched for $")
                            CoroutineScope(Dispatchers.Default).launch { handleProducerToggle(state, consumer, this@HiveController) }
                        }
                    }
                } catch (e: Throwable) {
                    logger.info("HiveController: Error in producer toggle broadcast handler")
                }
            }
        }

        val onSelectedPeer = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                if (!roomJoined) return

                try {
                    // The whole selection is replaced with this message's audio and compulsory
                    // peer lists, using the same call completeJoinRoom makes with the join
                    // response.
                    val res = SelectedPeersResponse.ADAPTER.decode(payload!!)
                    logger.info("HiveController: Selected peers: ${res.audio_peers} ${res.compulsory_peers}")
                    this@HiveController.controllerContainer.participantController.onSelectedPeers(
                        WebSocketSelectedPeersModel(
                            peerIds = res.audio_peers,
                            compulsoryPeers = res.compulsory_peers
                        )
                    )
                } catch (e: Throwable) {
                    logger.info("HiveController: Error in selected peer $e")
                }
            }
        }
        val onSelectedPeerDiff = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                if (!roomJoined) return

                try {
                    val res = SelectedPeersDiffResponse.ADAPTER.decode(payload!!)
                    // Diff entries become PeerWithPriority values, keeping each peer id with its
                    // priority.
                    val peersWithPriority = res.entries.map { p ->
                        PeerWithPriority(p.peer_id, p.priority)
                    }
                    this@HiveController.controllerContainer.participantController.onSelectedPeersDiff(
                        peersWithPriority
                    )
                } catch (e: Throwable) {
                    logger.info("HiveController: Error in selected peer diff $e")
                }
            }
        }
        val onPeerLeaveBroadcast = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    val res = PeerLeaveBroadcastResponse.ADAPTER.decode(payload!!)
                    if (res.participant_id == peerId) return
                    logger.info("HiveController: Peer left broadcast: " + res.participant_id)
                    // runBlocking holds the socket listener thread until onPeerLeftUpdate
                    // finishes, so that work is done before participantController removes the
                    // peer.
                    runBlocking { onPeerLeftUpdate(this@HiveController, res.participant_id) }
                    this@HiveController.controllerContainer.participantController.onPeerLeft(
                        WebSocketPeerLeftModel(id = res.participant_id)
                    )
                } catch (e: Throwable) {
                    logger.info("HiveController: Error in peer left broadcast $e")
                }
            }
        }
        val onPeerProducerCloseBroadcast = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    val res = PeerProducerCloseBroadcastResponse.ADAPTER.decode(payload!!)
                    if (res.participant_id == peerId) return
                    val producerState = res.producer_state
                    logger.info("HiveController: Producer closed broadcast " + res.participant_id)

                    val producerId = producerState!!.producer_id

                    // Remove this producer from our local list
                    // It's fine even if it isn't present already
                    peerProducers =
                        peerProducers.filter { producer -> producer.producerId != producerId }
                            .toMutableList()

                    // A missing mapping is only logged; onProducerClosedConsumer still receives
                    // the null consumer id.
                    val consumerId = hiveUtils.producerIdToConsumerIdMap.get(producerId)
                    if (consumerId == null) {
                        logger.info("HiveController: No consumer found for producer: $producerId")
                    }

                    logger.info("HiveController: Closing consumer $consumerId for $producerId")
                    // Blocking here makes the consumer close finish before the screen-share end is
                    // reported and before the map entry is removed.
                    runBlocking {
                        onProducerClosedConsumer(
                            consumerId,
                            this@HiveController
                        )
                    }

                    // The end of a screen share is reported only if the peer is both joined and
                    // currently in the screenshares list.
                    if (producerState.screen_share) {
                        val closedProducerParticipant =
                            this@HiveController.controllerContainer.participantController.meetingRoomParticipants.joined.find { p ->
                                p.id == res.participant_id
                            }
                        if (closedProducerParticipant != null) {
                            val screenSharingParticipant =
                                this@HiveController.controllerContainer.participantController.meetingRoomParticipants.screenshares.find { p ->
                                    p.id == res.participant_id
                                }
                            if (screenSharingParticipant != null) {
                                this@HiveController.controllerContainer.participantController.onPeerScreenSharedEnded(
                                    screenSharingParticipant
                                )
                            }
                        }
                    }
                    logger.info("HiveController: Closed consumer $consumerId")
                    // The producer-to-consumer entry is removed last, after the consumer has been
                    // handled.
                    hiveUtils.producerIdToConsumerIdMap.remove(producerId)
                } catch (e: Throwable) {
                    logger.info("HiveController: Error on Producer close broadcast $e")
                }
            }
        }
        val onGlobalPeerPinBroadcast = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    // A null payload means the global pin was cleared; any payload is decoded as a
                    // pin of its participant_id.
                    if (payload != null) {
                        val res = GlobalPeerPinningBroadcastResponse.ADAPTER.decode(payload)
                        logger.info("HiveController: Pinning peerId: " + res.participant_id)
                        this@HiveController.controllerContainer.participantController.onPeerPinned(
                            WebSocketPeerPinnedModel(res.participant_id)
                        )
                    } else {
                        this@HiveController.controllerContainer.participantController.onPeerUnpinned()
                    }
                } catch (e: Throwable) {
                    logger.info("HiveController: Error on global peer pin broadcast $e")
                }
            }
        }
        val onRecordingStartedBroadcast = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    var peerId: String? = null
                    // A payload that fails to decode throws before onRecordingPeerJoined, so
                    // recording state is not updated for it. A null payload skips decoding and
                    // still updates it.
                    if (null !== payload) {
                        val data = RecordingStartedBroadcastResponse.ADAPTER.decode(payload)
                        peerId = data.participant_id
                    }
                    this@HiveController.controllerContainer.recordingController.onRecordingPeerJoined()
                } catch (e: Throwable) {
                    logger.error("HiveController: Error in recording started broadcast $e")
                }
            }
        }
        val onRecordingStoppedBroadcast = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                if (!roomJoined) return
                try {
                    var peerId: String? = null
                    // As with the started broadcast, a payload that fails to decode leaves
                    // recording state unchanged, while a null payload still reports
                    // onRecordingPeerLeft.
                    if (null !== payload) {
                        val data = RecordingStoppedBroadcastResponse.ADAPTER.decode(payload)
                        peerId = data.participant_id
                    }
                    this@HiveController.controllerContainer.recordingController.onRecordingPeerLeft()
                } catch (e: Throwable) {
                    logger.error("HiveController: Error in recording stopped broadcast $e")
                }
            }
        }
        // The only listener not gated by roomJoined, so room messages are forwarded even before
        // the join completes. It catches only Exception, and the payload bytes are read as UTF-8
        // text.
        val onBroadcastMessage = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                try {
                    val res = BroadcastMessage.ADAPTER.decode(payload!!)
                    this@HiveController.controllerContainer.eventController.triggerEvent(DyteEventType.OnRoomMessage(res.payload.utf8()))
                } catch (e: Exception) {
                    logger.error("HiveController: Error in broadcast message $e")
                }
            }
        }

        socketHandler.subscribeToBroadcasts(
            onPeerJoinedBroadcast,
            onPeerProducerCreateBroadcast,
            onPeerProducerToggleBroadcast,
            onSelectedPeer,
            onSelectedPeerDiff,
            onPeerLeaveBroadcast,
            onPeerProducerCloseBroadcast,
            onGlobalPeerPinBroadcast,
            onRecordingStartedBroadcast,
            onRecordingStoppedBroadcast,
            onBroadcastMessage
        )
    }

    /**
     * Closes every consumer whose peer is in the list. Example: peers ["a"] with consumers c1 for
     * a and c2 for b closes only c1. The peers are removed from activatedProducingPeerIds first,
     * so a later consumePeer creates their consumers again.
     */
    override suspend fun closeConsumers(peers: List<String>) {
        val consumerIds = hiveUtils.consumers
            .filter { consumer -> peers.contains(consumer.value.peerId) }
            .values
            .map { consumer -> consumer.id }
        peers.forEach { peerId -> activatedProducingPeerIds.remove(peerId) }
        hiveUtils.closeConsumers(consumerIds)
    }

    /**
     * A peer already in activatedProducingPeerIds is skipped unless force is true. The peer is
     * added only after hiveUtils.consumePeer returns, and only an Error is caught here, so an
     * Exception propagates to the caller.
     */
    override suspend fun consumePeer(producingPeerId: String, force: Boolean?) {
        if (activatedProducingPeerIds.contains(producingPeerId)) {
            if (!force!!) {
                logger.info("HiveController: Not creating consumer for peerId = $producingPeerId")
                return
            }
        }
        try {
            hiveUtils.consumePeer(producingPeerId)
            activatedProducingPeerIds.add(producingPeerId)
        } catch (e: Error) {
            logger.info("HiveController: consumePeer failed $e")
        }
    }

    /**
     * Only clears roomJoined. The listeners stay subscribed but ignore gated broadcasts, and no
     * consumer or transport is closed here.
     */
    override fun leaveRoom() {
        roomJoined = false
    }

    suspend fun broadcastMessage(broadcastMessage: BroadcastMessage) {
        socketHandler.broadcastMessage(broadcastMessage)
    }

    /**
     * Has three outcomes for a peer with known producers. With force, hiveUtils.consumePeer runs
     * at once. If any producer lacks a consumer, consumePeer runs for the whole peer. Otherwise,
     * consumers paused locally whose producer is not paused are resumed. Example: audio A has a
     * consumer but video V has none, so consumePeer is called; if both exist and V's consumer is
     * paused while V itself is not, only V's consumer is resumed. A peer with no recorded
     * producers returns early, even with force.
     */
    suspend fun activatePeer(peerId: String, force: Boolean? = false) {
        logger.info("HiveDebug: in activate peer")
        val producers = peerProducers.filter { producer -> producer.peerId == peerId }
        // No producers are known for this peer
        if (producers.isEmpty()) {
            logger.info("HiveUtils: activatePeer $peerId: Not an active peer")
            return
        }

        if(force == true) {
            consumerMutex.withLock {
                hiveUtils.consumePeer(peerId)
            }
            return
        }
        val consumersToResume = ArrayList<String>()
        // all stops at the first producer without a consumer; that branch calls consumePeer and
        // never uses consumersToResume.
        val allConsumersExist = producers.all { producer ->
            val consumerId = hiveUtils.producerIdToConsumerIdMap[producer.producerId] ?: return@all false
            val consumer = hiveUtils.consumers[consumerId]
            if (consumer != null && (!producer.paused) && (consumer.paused)) {
                consumersToResume.add(consumerId)
            }
            true
        }

        if(!allConsumersExist) {
            consumerMutex.withLock {
                hiveUtils.consumePeer(peerId)
            }
            return
        }
        consumersToResume.forEach { consumerId -> hiveUtils.handleResumeConsumer(consumerId) }
    }

    /**
     * Audio and screen-share consumers are left open; only camera video consumers are closed, and
     * the peer is removed from activatedProducingPeerIds for each one closed. The first camera
     * producer without a consumer ends the whole method, so any later producers of that peer are
     * not visited.
     */
    suspend fun deactivatePeer(peerId: String) {
        val producers = peerProducers.filter { producer -> producer.peerId == peerId }
        logger.info("HiveUtils: deactivatePeer $peerId")

        for (producer in producers) {
            if (producer.kind.equals("audio") || (producer.kind.equals("video") && producer.screenShare)) {
                logger.info("HiveUtils: We don't want to pause audio or screenshare")
                continue
            }
            val consumerId = hiveUtils.producerIdToConsumerIdMap[producer.producerId] ?: run {
                logger.info("HiveUtils: Consumer not found in deactivate producers " + producer.producerId)
                return
            }

            hiveUtils.closeConsumer(consumerId)
            activatedProducingPeerIds.remove(peerId)
        }
    }

    /**
     * Fresh ICE servers are fetched before the old transport is closed. A receive-side transport
     * drops all consumers, gets a new receive transport, clears activatedProducingPeerIds and
     * refreshes the grid with true so peers are consumed again. The send side follows the branch
     * below instead.
     */
    override suspend fun reconnectTransport(transport: HiveTransport) {
        if(roomJoiningInProgress) return

        val iceServersWrapper = controllerContainer.apiClient.getICEServers()
        val iceServerData = iceServersWrapper.iceServers

        transport.close()
        // If we get a new connect request in recv transport
        if (transport.direction !== RtpTransceiverDirection.SendOnly) {
            // First we must close all the consumers and empty the list
            // Then we will have to request producers from backend once more
            // And then call consume once more on these
            hiveUtils.cleanupConsumers(null)
            hiveUtils.createWebRtcTransportRecv(null, iceServerData)
        } else {
            // The send path returns early: createWebRtcTransportProd re-creates the mic producer,
            // the video producers are re-created here, and the consumer state is not touched.
            hiveUtils.createWebRtcTransportProd(null, iceServerData)
            logger.info("HiveUtils: Transport connected now need to start creating producers")

            val videoTrack = controllerContainer.platformUtilsProvider.mediaUtils.getVideoTrack()
            hiveUtils.resetVideoProducers(videoTrack, null)
            return
        }
        // The old consumers are gone, so clearing the set lets consumePeer create new ones for
        // every peer the grid refresh activates.
        activatedProducingPeerIds = mutableSetOf();
        controllerContainer.participantController.refreshGridParticipantsHive(true)
    }

    /**
     * collect suspends for as long as observerFlow emits, which is why init launches this on the
     * serial scope instead of awaiting it. HiveInternalEventCollector receives this controller.
     */
    private suspend fun handleHiveInternalEvents() {
        hiveUtils.observerFlow.collect(HiveInternalEventCollector(this))
    }
}
