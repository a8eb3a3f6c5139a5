/*
 * Sends and receives the local peer's media over two Hive transports, one send-only and one
 * receive-only, and reports the results to the participant controller and call stats. init must
 * run first; setupTransports then builds both transports, and produceMedia or the share methods
 * create producers on the send one. Each transport and producer has an event collector: transport
 * collectors run on the single-threaded scope, and producer collectors run in producerScope, which
 * is cancelled whenever the send transport is closed. A Failed connection state on an open
 * transport is passed on as "reconnect_transport" through observerFlow. Consumers arrive through
 * handleNewConsumer or consumePeer, at most one per producer, and become camera or screen-share
 * video for joined participants.
 */
package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.hive.HiveConnectionState
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import io.evbenor.webrtc.VideoStreamTrack
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import media.RenegotiateRequest
import media.SessionDescription as MediaSessionDescription
import media.Target
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerToggleRequest
import media.edge.PeerLeaveRequest
import media.edge.ProducerToggleRequest

/**
 * The Hive path's SFU client. The events each transport raises are answered over the Hive node's
 * socket (handleTransportEvent), one at a time per transport, on this class's own thread.
 * Producers are kept by ProducerType name, consumers by consumer id.
 */
internal class DyteHive(
    internal val callStatsClient: CallStats,
    internal val socketHandler: HiveSFUSocketHandler,
) : IDyteHive {
    /**
     * Set by init; reading it before init runs throws an uninitialized-property error, so init
     * must come before every other call.
     */
    private lateinit var controllerContainer: IControllerContainer
    private lateinit var mediaUtils: IDyteMediaUtils

    /**
     * At most one coroutine runs at a time on this scope, and the SupervisorJob keeps one failing
     * child from cancelling the others.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(1, "DyteHive")
    )
    /** Runs the producer event collectors, which end with the send transport. */
    private val producerScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
    /** The event collector of each transport, by whether it is the receive one. */
    private val transportCollectors = ConcurrentHashMap<Boolean, Job>()

    // Cleared by handleTransportEvent when the transport's "close" is handled.
    @Volatile internal var _sendTransport: HiveTransport? = null
    @Volatile internal var _recvTransport: HiveTransport? = null
    /**
     * Keyed by ProducerType's string. shareMic and shareCam skip when their key is present, so
     * there is at most one mic producer and one camera producer.
     */
    internal val _producers = ConcurrentHashMap<String, HiveProducer>()
    /**
     * addConsumer and removeConsumer keep this map in step with producerIdToConsumerIdMap.
     */
    internal val _consumers = ConcurrentHashMap<String, HiveConsumer>()
    override val consumers: Map<String, HiveConsumer> get() = _consumers
    /**
     * Maps a producer id to the consumer id kept for it. For example, if consumer C2 arrives for
     * producer P while C1 is held, the entry becomes P to C2 and C1 is closed.
     */
    override val producerIdToConsumerIdMap = ConcurrentHashMap<String, String>()

    /**
     * While collectors are present, up to 16 unread events are buffered without suspending the
     * emitter; past that, emit suspends the transport collector.
     */
    private val _observerFlow = MutableSharedFlow<HiveEmitData>(extraBufferCapacity = 16)
    override val observerFlow: SharedFlow<HiveEmitData> = _observerFlow

    @Volatile private var localAudioTrack: AudioStreamTrack? = null
    @Volatile private var localVideoTrack: VideoStreamTrack? = null
    /**
     * Either half is null while no local track is held, and muteSelfVideo clears the video half.
     */
    override val selfTrack: Pair<Any?, VideoStreamTrack?> get() = Pair(localAudioTrack, localVideoTrack)

    /**
     * Authenticates call stats with the local peer id and starts pings every PING_INTERVAL_MS,
     * which is 7000 ms.
     */
    override fun init(controllerContainer: IControllerContainer) {
        this.controllerContainer = controllerContainer
        mediaUtils = controllerContainer.platformUtilsProvider.mediaUtils
        mediaUtils.setPlatform(controllerContainer.platformUtilsProvider.platformUtils.osName)
        callStatsClient.authenticate(AuthPayload(controllerContainer.metaController.peerId))
        callStatsClient.startPingStats(PING_INTERVAL_MS)
        // Self starts with the media it may publish and has the OS permission for, as on the
        // room-node path; the join then produces it.
        val self = controllerContainer.selfController.self
        val permissions = controllerContainer.permissionController
        val preset = controllerContainer.presetController
        // Only the flags are set here. produceMedia later pauses the mic when _audioEnabled is
        // false and produces the camera only when _videoEnabled is true.
        if (permissions.isPermissionGranted(PermissionType.CAMERA) && preset.canPublishVideo()) self._videoEnabled = true
        if (permissions.isPermissionGranted(PermissionType.MICROPHONE) && preset.canPublishAudio()) self._audioEnabled = true
    }

    override suspend fun setupTransports() {
        // The receive transport is made first, then the send one, both with the same ICE servers.
        // model is passed as null, and neither create method reads it.
        val iceServers = controllerContainer.apiClient.getICEServers().iceServers
        createWebRtcTransportRecv(null, iceServers)
        createWebRtcTransportProd(null, iceServers)
    }

    override suspend fun stopAllTransports() {
        // Closes receive, then send, which also drops the producers; a null peerId then removes
        // every remaining consumer.
        closeTransport(consuming = true)
        closeTransport(consuming = false)
        cleanupConsumers(null)
    }

    /**
     * Any earlier receive transport is closed, and its close handled, before the new one is
     * stored.
     */
    override suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>?) {
        closeTransport(consuming = true)
        val transport = newTransport(consuming = true, iceServers)
        callStatsClient.registerConsumingTransport(TransportFacade(true, transport))
    }

    override suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>?) {
        // Read before closeTransport clears _producers. Null means there was no mic producer, so
        // none is restored; otherwise the mic is produced again on the new transport and paused
        // again if it had been paused.
        val micPaused = _producers[ProducerType.MIC.toString()]?.paused
        closeTransport(consuming = false)
        val transport = newTransport(consuming = false, iceServers)
        callStatsClient.registerProducingTransport(TransportFacade(true, transport))
        if (micPaused != null) {
            shareMic(localAudioTrack)
            if (micPaused) pauseMic()
        }
    }

    /**
     * A null iceServers list means no servers, and a missing username or credential becomes an
     * empty string.
     */
    private fun newTransport(consuming: Boolean, iceServers: List<IceServerData>?): HiveTransport {
        val transport = HiveTransport(
            if (consuming) RtpTransceiverDirection.RecvOnly else RtpTransceiverDirection.SendOnly,
            iceServers.orEmpty().map { IceServer(listOf(it.url), it.username.orEmpty(), it.credential.orEmpty()) },
        )
        // The transport is stored before its collector starts. The collector is started
        // UNDISPATCHED, so it runs in the caller until it first suspends, before this method
        // returns.
        if (consuming) _recvTransport = transport else _sendTransport = transport
        // Collection ends after the transport's "close" has been handled.
        transportCollectors[consuming] = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // transformWhile emits the close event itself and then stops, so the close is handled
            // and the job completes, which is what closeTransport waits for.
            transport.observer.transformWhile { emit(it); it.eventName != "close" }.collect { event ->
                try {
                    // A failure on one event is logged and collection goes on, so later events,
                    // including close, are still handled.
                    handleTransportEvent(consuming, transport, event)
                } catch (e: Exception) {
                    DyteLogger.error("DyteHive: ${transport.direction} ${event.eventName} failed", e)
                }
                // Reconnect is asked for only on a Failed state while the transport is not closed;
                // a Failed that arrives after close() emits nothing.
                if (event.data == HiveConnectionState.Failed && !transport.closed) {
                    _observerFlow.emit(HiveEmitData("reconnect_transport", transport))
                }
            }
        }
        return transport
    }

    /**
     * Closes the transport of one direction and waits until its close is handled, as handling it
     * clears the field a new transport is stored in. The producers go with the send transport.
     */
    private suspend fun closeTransport(consuming: Boolean) {
        (if (consuming) _recvTransport else _sendTransport)?.close()
        // Waits up to CLOSE_TIMEOUT_MS, which is 5000 ms, for the collector to finish with close,
        // then cancels it so this method still returns.
        transportCollectors.remove(consuming)?.let { job ->
            withTimeoutOrNull(CLOSE_TIMEOUT_MS) { job.join() } ?: job.cancel()
        }
        if (consuming) {
            // Cleared here as well, for the cases where the collector was cancelled before
            // handling close or no transport existed.
            _recvTransport = null
        } else {
            _sendTransport = null
            // Ends every producer collector. The producers are only dropped from _producers here
            // and are not closed by this method.
            producerScope.coroutineContext.cancelChildren()
            _producers.clear()
        }
    }

    /**
     * The mic is produced whenever the preset allows audio, reusing localAudioTrack if one exists,
     * and is paused right away if self audio is off. The camera needs the preset, the meeting and
     * self video all to allow it.
     */
    override suspend fun produceMedia() {
        val self = controllerContainer.selfController.self
        if (controllerContainer.presetController.canPublishAudio()) {
            shareMic(localAudioTrack ?: mediaUtils.createAudioTrack())
            if (!self._audioEnabled) pauseMic()
        }
        if (controllerContainer.presetController.canPublishVideo() &&
            controllerContainer.metaController.isVideoEnabled && self._videoEnabled
        ) {
            shareCam(mediaUtils.getVideoTrack())
        }
    }

    override suspend fun shareMic(track: AudioStreamTrack?) {
        // A null track or an existing mic producer makes this a no-op, and localAudioTrack is
        // replaced only when producing goes ahead.
        if (track == null || _producers.containsKey(ProducerType.MIC.toString())) return
        localAudioTrack = track
        produce(ProducerType.MIC, track)
    }

    override suspend fun pauseMic() {
        // Pauses the producer locally and then tells the node; with no mic producer nothing
        // happens.
        val mic = _producers[ProducerType.MIC.toString()] ?: return
        mic.pause()
        socketHandler.toggleProducer(ProducerToggleRequest(producer_id = mic.id, pause = true))
    }

    override suspend fun shareCam(track: VideoStreamTrack?) {
        // Same guard as shareMic: the camera producer is made at most once, until muteSelfVideo or
        // closing the send transport removes it.
        if (track == null || _producers.containsKey(ProducerType.CAM.toString())) return
        localVideoTrack = track
        produce(ProducerType.CAM, track)
    }

    override suspend fun resetVideoProducers(videoTrack: VideoStreamTrack?, screenShareTrack: VideoStreamTrack?) {
        // The camera is produced only when self video is on. A given screen-share track is
        // produced without the existing-producer check that shareMic and shareCam make.
        if (controllerContainer.selfController.self._videoEnabled) shareCam(videoTrack)
        if (screenShareTrack != null) produce(ProducerType.SCREENSHARE_VIDEO, screenShareTrack)
    }

    /** Null when there is no send transport or the node does not answer. */
    private suspend fun produce(type: ProducerType, track: MediaStreamTrack): HiveProducer? {
        // Logs a warning and returns null when there is no send transport, for example before
        // setupTransports or while the send transport is being replaced.
        val transport = _sendTransport ?: return null.also { DyteLogger.warn("DyteHive: no send transport for $type") }
        // Both screen-share types, video and audio, carry screenShare true in appData.
        val screenShare = type == ProducerType.SCREENSHARE_VIDEO || type == ProducerType.SCREENSHARE_AUDIO
        val producer = try {
            transport.produce(track, appData = mapOf("screenShare" to screenShare))
        } catch (e: Exception) {
            // If the coroutine was cancelled, the cancellation is rethrown here, so it is not
            // logged as a producer failure.
            currentCoroutineContext().ensureActive()
            DyteLogger.error("DyteHive: $type producer failed", e)
            return null
        }
        // Only a producer that was created is stored and registered with call stats.
        _producers[type.toString()] = producer
        callStatsClient.registerProducer(ProducerFacade(true, producer))
        // Runs in producerScope until the producer's close event, so closing the send transport
        // cancels it together with the other producer collectors.
        producerScope.launch(start = CoroutineStart.UNDISPATCHED) {
            producer.observer.transformWhile { emit(it); it.eventName != "close" }
                .collect(ProducerEventCollector(producer, this@DyteHive, type) {})
        }
        return producer
    }

    /**
     * Always returns true. With no mic producer, only the track is disabled and selfController is
     * not told.
     */
    override suspend fun muteSelfAudio(): Boolean {
        callStatsClient.sendAudioToggleEvent(false)
        localAudioTrack?.enabled = false
        // In the room the paused mic is the mute; no other message confirms it on this path.
        if (_producers.containsKey(ProducerType.MIC.toString())) {
            pauseMic()
            controllerContainer.selfController.onAudioDisabled()
        }
        return true
    }

    /**
     * Without a mic producer, a new one is made, reusing the local track if there is one;
     * otherwise the existing mic is resumed locally and on the node. Returns true even when
     * producing fails.
     */
    override suspend fun unmuteSelfAudio(): Boolean {
        callStatsClient.sendAudioToggleEvent(true)
        val mic = _producers[ProducerType.MIC.toString()]
        if (mic == null) {
            shareMic(localAudioTrack ?: mediaUtils.createAudioTrack())
        } else {
            mic.resume()
            socketHandler.toggleProducer(ProducerToggleRequest(producer_id = mic.id, pause = false))
        }
        // Set after shareMic, which may have just stored a new track.
        localAudioTrack?.enabled = true
        controllerContainer.selfController.onAudioEnabled()
        return true
    }

    /** Closes the camera producer; the track is only disabled, so unmuting can reuse it. */
    override suspend fun muteSelfVideo(): Boolean {
        callStatsClient.sendVideoToggleEvent(false)
        // Dropped at once, so an unmute right after starts a new producer; its collector tells the node.
        _producers.remove(ProducerType.CAM.toString())?.close("muted")
        localVideoTrack?.enabled = false
        // Cleared so that selfTrack shows no video and unmuteSelfVideo asks mediaUtils for a track
        // again.
        localVideoTrack = null
        return true
    }

    override suspend fun unmuteSelfVideo(): Boolean {
        callStatsClient.sendVideoToggleEvent(true)
        // Returns false only when mediaUtils has no video track; a failed produce still returns
        // true.
        val track = mediaUtils.getVideoTrack() ?: return false
        track.enabled = true
        shareCam(track)
        // Set again after shareCam, so localVideoTrack holds this track even when shareCam skipped
        // it because a camera producer already existed.
        localVideoTrack = track
        controllerContainer.selfController.self._videoTrack = track
        return true
    }

    override fun switchCamera() {
        // Switching is ignored while local video is muted or absent.
        if (localVideoTrack?.enabled == true) {
            mediaUtils.switchCamera()
        }
    }

    override suspend fun handleNewConsumer(options: HiveConsumerOptions) {
        // Without a receive transport, the new consumer is dropped with a warning.
        val transport = _recvTransport ?: return DyteLogger.warn("DyteHive: no receive transport for ${options.producerId}")
        try {
            addConsumer(transport.consume(options))
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            DyteLogger.error("DyteHive: consuming ${options.producerId} failed", e)
        }
    }

    override suspend fun consumePeer(producingPeerId: String) {
        val transport = _recvTransport ?: return DyteLogger.warn("DyteHive: no receive transport for $producingPeerId")
        // Every consumer the transport returns goes through addConsumer. Exceptions here are not
        // caught, unlike in handleNewConsumer.
        transport.consumePeer(producingPeerId).forEach { addConsumer(it) }
    }

    /** A consumer that replaces one of the same producer closes the old one here. */
    private fun addConsumer(consumer: HiveConsumer) {
        // put returns the producer's previous consumer id. Only a different id is removed and
        // closed, so adding the same consumer twice closes nothing.
        producerIdToConsumerIdMap.put(consumer.producerId, consumer.id)
            ?.takeIf { it != consumer.id }
            ?.let { _consumers.remove(it)?.close() }
        _consumers[consumer.id] = consumer
        callStatsClient.registerConsumer(ConsumerFacade(true, consumer))

        // Audio consumers are only stored; the participant controller hears about video consumers
        // only.
        if (consumer.kind != MediaStreamTrackKind.Video) return
        // A consumer whose peer is not in the joined list is kept but shown to no one.
        val participant = participantOf(consumer) ?: return
        val track = consumer.track as VideoStreamTrack
        val participants = controllerContainer.participantController
        if (consumer.screenShare) {
            // Screen-share start is announced only if the peer has no screen share listed yet.
            if (participants.meetingRoomParticipants.screenshares.none { it.id == participant.id }) {
                participants.onPeerScreenShareStarted(DyteScreenShareMeetingParticipant.get(participant), track)
            }
        } else if (!consumer.paused) {
            // A camera consumer that arrives paused shows no video until handleResumeConsumer.
            participants.onParticipantVideoUnmuted(participant, track)
        }
    }

    /**
     * Unknown ids are ignored. The consumer is paused locally before the node is told, then camera
     * video is reported muted, while screen shares stay shown.
     */
    override suspend fun handlePauseConsumer(id: String) {
        val consumer = _consumers[id] ?: return
        consumer.pause()
        PauseConsumerToggle(this, ConsumerToggleRequest(consumer_id = id, pause = true))()
        if (consumer.kind == MediaStreamTrackKind.Video && !consumer.screenShare) {
            participantOf(consumer)?.let { controllerContainer.participantController.onParticipantVideoMuted(it) }
        }
    }

    /**
     * Mirrors handlePauseConsumer: camera video is reported unmuted with the consumer's own track.
     */
    override suspend fun handleResumeConsumer(id: String) {
        val consumer = _consumers[id] ?: return
        consumer.resume()
        ResumeConsumerToggle(this, ConsumerToggleRequest(consumer_id = id, pause = false))()
        if (consumer.kind == MediaStreamTrackKind.Video && !consumer.screenShare) {
            participantOf(consumer)?.let {
                controllerContainer.participantController.onParticipantVideoUnmuted(it, consumer.track as VideoStreamTrack)
            }
        }
    }

    override suspend fun closeConsumer(consumerId: String) = closeConsumers(listOf(consumerId))

    override suspend fun closeConsumers(consumerIds: List<String>) {
        // An empty list sends nothing. Otherwise all ids are removed locally first, then closed on
        // the node in one request, which includes ids that were not found here.
        if (consumerIds.isEmpty()) return
        consumerIds.forEach { removeConsumer(it) }
        socketHandler.closeConsumer(ConsumerCloseRequest(consumer_ids = consumerIds))
    }

    override suspend fun cleanupConsumers(peerId: String?) {
        // A null peerId removes every consumer. filter copies the values first, so removing from
        // _consumers does not disturb the loop. The node is not told.
        _consumers.values.filter { peerId == null || it.peerId == peerId }.forEach { removeConsumer(it.id) }
    }

    /** Camera video stops showing; an ended screen share is left to the caller. */
    private fun removeConsumer(id: String) {
        val consumer = _consumers.remove(id) ?: return
        // The producer mapping is removed only if it still points to this consumer, so a newer
        // consumer of the same producer keeps its entry.
        producerIdToConsumerIdMap.remove(consumer.producerId, id)
        consumer.close()
        if (consumer.kind == MediaStreamTrackKind.Video && !consumer.screenShare) {
            participantOf(consumer)?.let { controllerContainer.participantController.onParticipantVideoMuted(it) }
        }
    }

    private fun participantOf(consumer: HiveConsumer): DyteJoinedMeetingParticipant? =
        controllerContainer.participantController.meetingRoomParticipants.joined.find { it.id == consumer.peerId }

    /**
     * The node is told first, then transports and consumers are closed and media is released. Any
     * exception stops the remaining steps and is only logged.
     */
    override suspend fun leaveCall() {
        try {
            socketHandler.leaveRoom(PeerLeaveRequest(close_room = false))
            stopAllTransports()
            mediaUtils.dispose()
            localAudioTrack = null
            localVideoTrack = null
            callStatsClient.stopPingStats()
            callStatsClient.sendDisconnectEvent()
        } catch (e: Exception) {
            DyteLogger.error("DyteHive: leaveCall failed", e)
        }
    }

    /** Answers an offer made to the transport and passes the answer on to the Hive node. */
    internal suspend fun negotiate(transport: HiveTransport, offer: SessionDescription): SessionDescription {
        val answer = transport.setRemoteOffer(offer)
        // The answer's SDP goes to the node as the publisher side for the send transport and as
        // the subscriber side otherwise.
        val target = if (transport.direction == RtpTransceiverDirection.SendOnly) Target.PUBLISHER else Target.SUBSCRIBER
        // A transport without a server id sends an empty transport_id.
        socketHandler.renegotiateSessionDescription(
            RenegotiateRequest(
                transport_id = transport.serverId.orEmpty(),
                description = MediaSessionDescription(target = target, type = "answer", sdp = answer.sdp),
            )
        )
        return answer
    }

    /** "offer", "answer" and the like, in any case; null for anything else. */
    internal fun stringToSessionDescriptionType(type: String): SessionDescriptionType? =
        SessionDescriptionType.entries.firstOrNull { it.name.equals(type, ignoreCase = true) }

    private companion object {
        const val PING_INTERVAL_MS = 7000L
        const val CLOSE_TIMEOUT_MS = 5000L
    }
}
