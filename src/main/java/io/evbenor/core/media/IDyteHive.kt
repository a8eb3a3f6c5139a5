package io.evbenor.core.media

import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.platform.IDyteSFUUtils
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.flow.SharedFlow

/**
 * The Hive path: one send and one receive transport set up against the Hive node, the local mic
 * and camera producers, and the consumers of remote producers.
 */
internal interface IDyteHive : IDyteSFUUtils {
    /** Live consumers by consumer id. */
    val consumers: Map<String, HiveConsumer>

    /** The consumer id of each consumed producer, by producer id. */
    val producerIdToConsumerIdMap: MutableMap<String, String>

    /** Raises "reconnect_transport" with the HiveTransport whose connection failed. */
    val observerFlow: SharedFlow<HiveEmitData>

    /** Fetches the ICE servers and creates both transports. */
    suspend fun setupTransports()

    /** Closes both transports and drops their producers and consumers. */
    suspend fun stopAllTransports()

    /**
     * Replaces the receive transport. The Hive node describes its side in answer to the
     * transport's own offer, so there is no room-node model: callers pass null.
     */
    suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>?)

    /** Replaces the send transport; a mic that was being sent is sent again on the new one. */
    suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>?)

    /** Starts sending the mic; does nothing for a null track or while a mic producer exists. */
    suspend fun shareMic(track: AudioStreamTrack?)
    /**
     * Takes no track; it acts on the mic producer that shareMic created.
     */
    suspend fun pauseMic()

    /** Starts sending the camera; does nothing for a null track or while a camera producer exists. */
    suspend fun shareCam(track: VideoStreamTrack?)

    /** Sends the camera (while self video is on) and the screen share again after a new send transport. */
    suspend fun resetVideoProducers(videoTrack: VideoStreamTrack?, screenShareTrack: VideoStreamTrack?)

    /**
     * The options describe one remote producer; consumePeer covers every producer of a peer.
     */
    suspend fun handleNewConsumer(options: HiveConsumerOptions)

    /** Consumes every producer of a peer. */
    suspend fun consumePeer(producingPeerId: String)

    /** Pauses the consumer here and asks the node to stop sending it. */
    suspend fun handlePauseConsumer(id: String)

    /** Resumes the consumer here and asks the node to send it again. */
    suspend fun handleResumeConsumer(id: String)

    /**
     * Takes a consumer id, the key of consumers, not a producer id; producerIdToConsumerIdMap maps
     * one to the other.
     */
    suspend fun closeConsumer(consumerId: String)

    /** Closes the consumers here and on the node. */
    suspend fun closeConsumers(consumerIds: List<String>)

    /** Drops the consumers of a peer, or all of them for null, here only. */
    suspend fun cleanupConsumers(peerId: String?)
}
