// Stand-in for the SFU client library (Hive path): a transport that writes session descriptions
// from its own tracks and mids, raises the events its owner answers (connect, produce, consume,
// consumePeer, connectionstatechange, close) and gives producers and consumers that pause, resume
// and close. No ICE, DTLS or media.
package io.evbenor.media.hive

import io.evbenor.media.ask
import io.evbenor.media.eventFlow
import io.evbenor.media.raise
import io.evbenor.media.randomFingerprint
import io.evbenor.media.randomToken
import io.evbenor.media.utils.sdp.SDPUtils
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.RtpTransceiverDirection
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack
import java.util.UUID

/**
 * Replaces negotiation with SDP text the transport writes itself. connect and produce build an
 * offer from the transceivers, raise it on observer, wait up to REPLY_TIMEOUT_MS for the return
 * event emitted on externalObserver, and then store the answer unchecked. consume and consumePeer
 * hand out tracks that earlier remote offers announced, or fresh ones. The state only moves
 * through New, Connecting, Connected and Closed, since Disconnected and Failed are never set.
 * Producers and consumers pause and resume only by toggling track.enabled.
 */
data class HiveEmitData(val eventName: String, val data: Any? = null)

enum class HiveConnectionState { New, Connecting, Connected, Disconnected, Failed, Closed }

/** A message on a transport's data channel. */
@Serializable
data class DCMessage(val type: String, val payload: Map<String, JsonElement>)

data class HiveConsumerOptions(
    val id: String?,
    val producerId: String,
    val producingPeerId: String,
    val kind: MediaStreamTrackKind,
    val paused: Boolean,
    val appData: Map<String, Any?> = emptyMap(),
)

/** What the server tells about a consumer it created. */
data class HiveConsumerStateObject(
    val consumerId: String,
    val paused: Boolean,
    val trackId: String,
    val streamId: String,
    val kind: MediaStreamTrackKind,
    val screenShare: Boolean,
)

class HiveTransport(
    val direction: RtpTransceiverDirection,
    val iceServers: List<IceServer> = emptyList(),
) {
    private class Transceiver(val mid: String, val track: MediaStreamTrack, val streamId: String) {
        var stopped = false
    }

    val id: String = UUID.randomUUID().toString()
    /** The id the server gave this transport. */
    var serverId: String? = null
    private val events = eventFlow<HiveEmitData>()
    val observer: SharedFlow<HiveEmitData> = events
    val externalObserver: MutableSharedFlow<HiveEmitData> = eventFlow()
    var connectionState = HiveConnectionState.New
        private set
    val closed: Boolean get() = connectionState == HiveConnectionState.Closed
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set
    /** What this side sends on the "negotiation" channel goes to the owner's [onDataChannelSend]. */
    var onDataChannelSend: (ByteArray) -> Unit = {}
    val dataChannel = DataChannel("negotiation") { onDataChannelSend(it) }

    private val transceivers = mutableListOf<Transceiver>()
    private val remoteTracks = HashMap<String, MediaStreamTrack>()
    /**
     * Fixed per transport: every offer and answer it writes carries the same random ufrag,
     * password and fingerprint, and no candidate lines are ever added.
     */
    private val ice = listOf("ice-ufrag:${randomToken().take(8)}", "ice-pwd:${randomToken()}", "fingerprint:sha-256 ${randomFingerprint()}")
    private var version = 0

    fun createOffer(): SessionDescription {
        val sections = mutableListOf("m=application 9 UDP/DTLS/SCTP webrtc-datachannel" to listOf("mid:0", "sctp-port:5000"))
        transceivers.forEach { t ->
            val audio = t.track.kind == MediaStreamTrackKind.Audio
            val port = if (t.stopped) 0 else 9
            val format = if (audio) "111" else "96"
            val attributes = mutableListOf("mid:${t.mid}", if (t.stopped) "inactive" else "sendonly")
            if (!t.stopped) attributes += "msid:${t.streamId} ${t.track.id}"
            attributes += if (audio) "rtpmap:111 opus/48000/2" else "rtpmap:96 VP8/90000"
            sections += "m=${if (audio) "audio" else "video"} $port UDP/TLS/RTP/SAVPF $format" to attributes
        }
        val sdp = buildString {
            append("v=0\r\no=- ${id.hashCode().toUInt()} ${++version} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            append("a=group:BUNDLE ${sections.joinToString(" ") { it.second[0].substringAfter(':') }}\r\n")
            sections.forEach { (line, attributes) ->
                append(line).append("\r\nc=IN IP4 127.0.0.1\r\n")
                (attributes + ice + "setup:actpass").forEach { append("a=").append(it).append("\r\n") }
            }
        }
        return SessionDescription(SessionDescriptionType.Offer, sdp)
    }

    fun createAnswer(): SessionDescription {
        val offer = checkNotNull(remoteDescription) { "no remote offer" }
        check(offer.type == SessionDescriptionType.Offer) { "remote description is not an offer" }
        return SessionDescription(SessionDescriptionType.Answer, SDPUtils.answer(offer.sdp, ice))
    }

    fun setLocalDescription(description: SessionDescription) {
        localDescription = description
    }

    /** Keeps the description; the tracks a remote offer sends become the remote tracks by id. */
    fun setRemoteDescription(description: SessionDescription) {
        remoteDescription = description
        if (description.type != SessionDescriptionType.Offer) return
        SDPUtils.parse(description.sdp).media.forEach { m ->
            val trackId = m.msid ?: return@forEach
            if (m.direction == "sendonly" || m.direction == "sendrecv") {
                remoteTracks.getOrPut(trackId) { newTrack(if (m.type == "audio") MediaStreamTrackKind.Audio else MediaStreamTrackKind.Video, trackId) }
            }
        }
    }

    /** Applies a remote offer and returns the answer, set as the local description. */
    suspend fun setRemoteOffer(offer: SessionDescription): SessionDescription {
        setRemoteDescription(offer)
        return createAnswer().also { setLocalDescription(it) }
    }

    private fun setState(state: HiveConnectionState) {
        connectionState = state
        events.tryEmit(HiveEmitData("connectionstatechange", state))
    }

    /** Offers to the server through "connect" and applies the "returnConnect" answer. */
    suspend fun connect() {
        check(!closed) { "transport closed" }
        if (connectionState != HiveConnectionState.New) return
        setState(HiveConnectionState.Connecting)
        val offer = createOffer().also { setLocalDescription(it) }
        val reply = ask(events, externalObserver, HiveEmitData("connect", offer)) { it.eventName == "returnConnect" }
        setRemoteDescription(reply.data as SessionDescription)
        setState(HiveConnectionState.Connected)
    }

    suspend fun produce(
        track: MediaStreamTrack,
        stream: MediaStream? = null,
        paused: Boolean = false,
        appData: Map<String, Any?> = emptyMap(),
    ): HiveProducer {
        check(direction == RtpTransceiverDirection.SendOnly) { "not a send transport" }
        connect()
        // Mids count from 1, after the data channel's mid 0, and are never reused, because stopped
        // transceivers stay in the list.
        val transceiver = Transceiver((transceivers.size + 1).toString(), track, stream?.id ?: UUID.randomUUID().toString())
        transceivers += transceiver
        val offer = createOffer().also { setLocalDescription(it) }
        val data = mapOf("offer" to offer, "kind" to track.kind, "paused" to paused, "appData" to appData)
        val reply = ask(events, externalObserver, HiveEmitData("produce", data)) { it.eventName == "returnProduce" }.data as Map<*, *>
        setRemoteDescription(reply["answer"] as SessionDescription)
        return HiveProducer(reply["producerId"] as String, track, paused, appData, this, transceiver.mid)
    }

    /** Stops the transceiver of [mid] and gives the offer without it. */
    internal fun stopSending(mid: String): SessionDescription {
        transceivers.firstOrNull { it.mid == mid }?.stopped = true
        return createOffer().also { setLocalDescription(it) }
    }

    suspend fun consume(options: HiveConsumerOptions): HiveConsumer {
        connect()
        val data = mapOf("producerId" to options.producerId, "producingPeerId" to options.producingPeerId)
        val state = ask(events, externalObserver, HiveEmitData("consume", data)) { it.eventName == "returnConsume" }.data as HiveConsumerStateObject
        return consumerOf(options.producingPeerId, options.producerId, state, options.appData)
    }

    /** Consumes every producer of a peer; the reply maps producer ids to consumer states. */
    suspend fun consumePeer(producingPeerId: String): List<HiveConsumer> {
        connect()
        val reply = ask(events, externalObserver, HiveEmitData("consumePeer", producingPeerId)) { it.eventName == "returnConsumePeer" }
        return (reply.data as Map<*, *>).map { (producerId, state) ->
            state as HiveConsumerStateObject
            consumerOf(producingPeerId, producerId as String, state, mapOf("screenShare" to state.screenShare))
        }
    }

    private fun consumerOf(peerId: String, producerId: String, state: HiveConsumerStateObject, appData: Map<String, Any?>): HiveConsumer {
        // A track id announced by an earlier remote offer is handed over once and then removed;
        // otherwise a new track is made, so a consumer gets a track even when no offer announced
        // it.
        val track = remoteTracks.remove(state.trackId) ?: newTrack(state.kind, state.trackId)
        return HiveConsumer(state.consumerId, producerId, peerId, state.kind, track, state.paused, appData, state.screenShare)
    }

    private fun newTrack(kind: MediaStreamTrackKind, id: String): MediaStreamTrack =
        if (kind == MediaStreamTrackKind.Audio) AudioStreamTrack(AudioTrack(id)) else VideoStreamTrack(VideoTrack(id))

    /** Delivers a message the remote side sent on the data channel as a "datachannel" event. */
    suspend fun receiveDataChannelMessage(message: DCMessage) {
        events.raise(HiveEmitData("datachannel", mapOf("channel" to dataChannel, "parsedMessage" to message)))
    }

    fun close() {
        if (closed) return
        setState(HiveConnectionState.Closed)
        events.tryEmit(HiveEmitData("close"))
    }
}

/** Raises "close" (with the offer without it, a callback taking the answer, and the reason). */
class HiveProducer internal constructor(
    val id: String,
    val track: MediaStreamTrack,
    paused: Boolean,
    val appData: Map<String, Any?>,
    private val transport: HiveTransport,
    val mid: String,
) {
    private val events = eventFlow<HiveEmitData>()
    val observer: SharedFlow<HiveEmitData> = events
    val kind: MediaStreamTrackKind get() = track.kind
    var paused = paused
        private set
    var closed = false
        private set

    fun pause() {
        paused = true
        track.enabled = false
    }

    fun resume() {
        paused = false
        track.enabled = true
    }

    fun close(reason: String = "closed") {
        if (closed) return
        closed = true
        val offer = transport.stopSending(mid)
        // The owner must pass the answer it gets for this offer to the callback, which only stores
        // it as the transport's remote description.
        val callback: suspend (SessionDescription) -> Any = { answer -> transport.setRemoteDescription(answer) }
        events.tryEmit(HiveEmitData("close", mapOf("offerSdp" to offer, "callback" to callback, "reason" to reason)))
    }

    /** Ends the track and raises "trackended". */
    fun onTrackEnded() {
        track.stop()
        events.tryEmit(HiveEmitData("trackended"))
    }
}

class HiveConsumer internal constructor(
    val id: String,
    val producerId: String,
    val peerId: String,
    val kind: MediaStreamTrackKind,
    val track: MediaStreamTrack,
    paused: Boolean,
    val appData: Map<String, Any?>,
    val screenShare: Boolean,
) {
    var paused = paused
        private set
    var closed = false
        private set

    init {
        track.enabled = !paused
    }

    fun pause() {
        paused = true
        track.enabled = false
    }

    fun resume() {
        paused = false
        track.enabled = true
    }

    fun close() {
        if (closed) return
        closed = true
        track.stop()
    }
}
