// Stand-in for the SFU client library (room-node path): a device that keeps the router
// capabilities it is loaded with, and transports whose produce and consume raise the events their
// owner answers and give producers and consumers that pause, resume and close. No media flows.
package io.evbenor.media

import io.evbenor.media.utils.IMediaClientLogger
import io.evbenor.media.utils.LocalRtcpParameters
import io.evbenor.media.utils.LocalRtpCodecParameters
import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.media.utils.RTCRtpMediaType
import io.evbenor.media.utils.RtpCapabilities
import io.evbenor.media.utils.RtpHeaderExtensionParameters
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack
import java.security.SecureRandom
import java.util.UUID

/** One transport event or reply: its name and its named values. */
data class EmitData(val name: String, val data: Map<String, Any?>? = null)

class Device(private val logger: IMediaClientLogger) {
    private var capabilities: RtpCapabilities? = null
    val loaded: Boolean get() = capabilities != null

    fun load(routerRtpCapabilities: RtpCapabilities) {
        capabilities = routerRtpCapabilities
        logger.traceLog("device loaded with ${routerRtpCapabilities.codecs.size} codecs")
    }

    fun rtpCapabilities(): RtpCapabilities? = capabilities

    fun canProduce(kind: RTCRtpMediaType): Boolean = capabilities?.codecs?.any { it.kind == kind } == true

    fun createSendTransport(
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        iceServers: List<IceServer> = emptyList(),
    ): Transport = Transport(id, true, this, iceParameters, iceCandidates, dtlsParameters, iceServers)

    fun createRecvTransport(
        id: String,
        iceParameters: IceParameters,
        iceCandidates: List<IceCandidate>,
        dtlsParameters: DtlsParameters,
        iceServers: List<IceServer> = emptyList(),
    ): Transport = Transport(id, false, this, iceParameters, iceCandidates, dtlsParameters, iceServers)

    internal fun requireCapabilities() = checkNotNull(capabilities) { "device not loaded" }
}

/**
 * Raises "connect" (with this side's dtlsParameters) and "connectionstatechanged" on the first
 * produce or consume, "produce" for each produce (answered by "returnProduce" with the producerId
 * on [externalObserver]), "producerClose" and "close".
 */
class Transport internal constructor(
    val id: String,
    val sending: Boolean,
    private val device: Device,
    val remoteIceParameters: IceParameters,
    val remoteIceCandidates: List<IceCandidate>,
    val remoteDtlsParameters: DtlsParameters,
    val iceServers: List<IceServer>,
) {
    private val events = eventFlow<EmitData>()
    val observer: SharedFlow<EmitData> = events
    val externalObserver: MutableSharedFlow<EmitData> = eventFlow()
    var connectionState = "new"
        private set
    var closed = false
        private set
    private var nextMid = 0
    private val producers = mutableListOf<Producer>()
    private val consumers = mutableListOf<Consumer>()

    val dtlsParameters = DtlsParameters(DtlsRole.Client, listOf(DtlsFingerprint("sha-256", randomFingerprint())))

    /**
     * Unlike a real WebRTC transport, the state moves from connecting to connected as soon as the
     * connect event has been raised, with no ICE or DTLS exchange in between. Each later produce
     * or consume finds the state no longer new and returns at once.
     */
    private suspend fun connectOnce() {
        check(!closed) { "transport closed" }
        if (connectionState != "new") return
        connectionState = "connecting"
        events.raise(EmitData("connect", mapOf("dtlsParameters" to dtlsParameters)))
        connectionState = "connected"
        events.raise(EmitData("connectionstatechanged", mapOf("state" to connectionState)))
    }

    suspend fun produce(
        track: MediaStreamTrack,
        stream: MediaStream,
        codec: LocalRtpCodecParameters? = null,
        appData: Map<String, Any?> = emptyMap(),
    ): Producer? {
        check(sending) { "not a send transport" }
        connectOnce()
        val kind = if (track.kind == MediaStreamTrackKind.Audio) RTCRtpMediaType.RTCRtpMediaTypeAudio else RTCRtpMediaType.RTCRtpMediaTypeVideo
        val caps = device.requireCapabilities()
        val rtpParameters = LocalRtpParameters(
            codecs = listOfNotNull(codec ?: caps.codecs.firstOrNull { it.kind == kind }),
            headerExtensions = caps.headerExtensions.filter { it.kind == kind }
                .map { RtpHeaderExtensionParameters(it.uri, it.preferredId, it.preferredEncrypt) },
            encodings = listOf(CommonRtpEncodingParameters().apply { ssrc = random.nextInt(Int.MAX_VALUE).toLong() }),
            rtcp = LocalRtcpParameters(cname = stream.id, reducedSize = true, mux = true),
            mid = (nextMid++).toString(),
        )
        val data = mapOf("kind" to RTCRtpMediaType.value(kind), "rtpParameters" to rtpParameters, "appData" to appData)
        val reply = ask(events, externalObserver, EmitData("produce", data)) { it.name == "returnProduce" }
        val producerId = reply.data?.get("producerId")?.toString()
        if (producerId.isNullOrBlank()) return null
        return Producer(producerId, track, rtpParameters, appData, this).also { producers.add(it) }
    }

    suspend fun consume(
        id: String,
        producerId: String,
        peerId: String,
        kind: RTCRtpMediaType,
        rtpParameters: LocalRtpParameters,
        appData: Map<String, Any?> = emptyMap(),
    ): Consumer {
        check(!sending) { "not a receive transport" }
        connectOnce()
        val track = if (kind == RTCRtpMediaType.RTCRtpMediaTypeAudio) AudioStreamTrack(AudioTrack(id)) else VideoStreamTrack(VideoTrack(id))
        return Consumer(id, producerId, peerId, kind, rtpParameters, appData, track).also { consumers.add(it) }
    }

    internal fun onProducerClosed(producer: Producer) {
        producers.remove(producer)
        events.tryEmit(EmitData("producerClose", mapOf("producerId" to producer.id)))
    }

    fun close() {
        if (closed) return
        closed = true
        connectionState = "closed"
        producers.toList().forEach { it.close() }
        consumers.forEach { it.close() }
        events.tryEmit(EmitData("connectionstatechanged", mapOf("state" to connectionState)))
        events.tryEmit(EmitData("close"))
    }
}

class Producer internal constructor(
    val id: String,
    val track: MediaStreamTrack,
    val rtpParameters: LocalRtpParameters,
    val appData: Map<String, Any?>,
    private val transport: Transport,
) {
    val kind: MediaStreamTrackKind get() = track.kind
    var paused = false
        private set
    var closed = false
        private set

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun close() {
        if (closed) return
        closed = true
        transport.onProducerClosed(this)
    }
}

class Consumer internal constructor(
    val id: String,
    val producerId: String,
    val peerId: String,
    val kind: RTCRtpMediaType,
    val rtpParameters: LocalRtpParameters,
    val appData: Map<String, Any?>,
    val track: MediaStreamTrack,
) {
    var paused = false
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

    fun close() {
        if (closed) return
        closed = true
        track.stop()
    }
}

private val random = SecureRandom()

/**
 * A real DTLS fingerprint is a hash of the transport's certificate. Here it is 32 random bytes
 * written as colon-separated two-digit hex pairs, with no certificate behind it.
 */
internal fun randomFingerprint(): String =
    ByteArray(32).also(random::nextBytes).joinToString(":") { "%02X".format(it) }

internal fun randomToken(): String = UUID.randomUUID().toString().replace("-", "")
