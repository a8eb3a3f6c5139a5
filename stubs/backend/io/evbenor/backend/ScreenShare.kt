// Stands in for a participant sharing its screen from another client: the SDK has no call to share
// its own screen, so the backend gives a joined peer a screen-share video producer and announces it
// on the peer's path as it announces the producers that clients make (room node: offered to the
// room's peers as consumers; socket service: producer create and close broadcasts).
package io.evbenor.backend

import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import media.edge.PeerProducerCloseBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse

/** The RTP parameters of a screen share sent on the room node: VP8, as the router offers it. */
private val screenShareRtp = buildJsonObject {
    putJsonArray("codecs") {
        add(buildJsonObject {
            put("kind", "video"); put("mimeType", "video/VP8"); put("payloadType", 101); put("clockRate", 90000)
            putJsonArray("rtcpFeedback") {}; putJsonObject("parameters") {}
        })
    }
    putJsonArray("headerExtensions") {}
    putJsonObject("rtcp") { put("cname", "screen-share"); put("reducedSize", true); put("mux", true) }
}

/** Starts a screen share for the joined peer [peerId] of [room]. */
fun MeetingBackend.startScreenShare(room: Room, peerId: String): Unit = synchronized(room) {
    val peer = requireNotNull(room.peers[peerId]?.takeIf { it.joined }) { "no joined peer $peerId" }
    val producer = Producer(UUID.randomUUID().toString(), "video", false, screenShare = true, trackId = UUID.randomUUID().toString())
    peer.producers[producer.id] = producer
    if (peer.viaHive) {
        sockets!!.broadcast(room, peer, SocketService.PRODUCER_CREATE_BROADCAST, PeerProducerCreateBroadcastResponse(peer.id, sockets!!.state(producer)).encode())
    } else {
        producer.rtpParameters = screenShareRtp
        roomNode!!.offerToRoom(peer, producer)
    }
}

/** Stops [peerId]'s screen shares in [room]. */
fun MeetingBackend.stopScreenShare(room: Room, peerId: String): Unit = synchronized(room) {
    val peer = room.peers[peerId] ?: return
    peer.producers.values.filter { it.screenShare }.forEach { producer ->
        peer.producers.remove(producer.id)
        if (peer.viaHive) sockets!!.broadcast(room, peer, SocketService.PRODUCER_CLOSE_BROADCAST, PeerProducerCloseBroadcastResponse(peer.id, sockets!!.state(producer)).encode())
        else roomNode!!.tellConsumers(room, producer, "websocket/consumer-closed")
    }
}
