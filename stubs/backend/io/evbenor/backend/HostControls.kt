// Stands in for the meeting backend's host controls: a host kicks, force-mutes and pins peers, over
// the room node (JSON messages and "websocket/..." pushes) and over the socket service (protobuf
// host-control events). Only a peer with a host preset may; the backend refuses everyone else.
package io.evbenor.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import media.edge.GlobalPeerPinningBroadcastResponse
import media.edge.GlobalPeerPinningRequest
import media.edge.HostMediaControlForAllPeerRequest
import media.edge.HostMediaControlForAllPeerResponse
import media.edge.HostMediaControlForPeerRequest
import media.edge.HostMediaControlForPeerResponse
import media.edge.KickAllPeersResponse
import media.edge.KickPeerRequest
import media.edge.KickPeerResponse
import media.edge.PeerProducerToggleBroadcastResponse
import okio.ByteString

/** Room-node host-control message types. */
internal val ROOM_NODE_HOST_CONTROLS = setOf("kick", "kickAll", "disableAudioPeerNew", "disableVideoPeer", "muteAllNew", "muteAllVideo", "pinPeer")

/** One room-node host-control message from [from]: the pushes it causes, and its ack. */
internal fun RoomNode.hostControl(from: Peer, room: Room, type: String, payload: JsonObject): JsonObject {
    val id = (payload["id"]?.jsonPrimitive)?.takeIf { it.isString }?.content
    val target = id?.let { room.peers[it] }?.takeIf { it.joined }
    val needsTarget = type in setOf("kick", "disableAudioPeerNew", "disableVideoPeer") || (type == "pinPeer" && id != null)
    if (!from.participant.preset.host || (needsTarget && target == null))
        return RoomNode.message(RoomNode.ERROR, buildJsonObject { put("error", "$type ${id.orEmpty()} refused") })
    val none = JsonObject(emptyMap())
    val others = room.others(from.id)
    fun kick(peer: Peer) {
        push(peer, "websocket/kicked", none)
        left(room, peer)
    }
    when (type) {
        "kick" -> kick(target!!)
        "kickAll" -> others.forEach(::kick)
        "disableAudioPeerNew" -> push(target!!, "websocket/disable-audio", none)
        "disableVideoPeer" -> push(target!!, "websocket/disable-video", none)
        "muteAllNew" -> others.forEach { push(it, "websocket/mute-all", none) }
        "muteAllVideo" -> others.forEach { push(it, "websocket/mute-all-video", none) }
        // A null id unpins; every joined peer, the host too, is told.
        else -> room.joinedPeers().forEach { push(it, "websocket/pin-peer", buildJsonObject { put("peerId", target?.id) }) }
    }
    return RoomNode.message(type, none)
}

private const val MEDIA = 0x01000000
private const val GLOBAL_PIN_PEER = MEDIA or 0x13
private const val GLOBAL_PEER_PIN_BROADCAST = MEDIA or 0x1E
private const val KICK_PEER = MEDIA or 0x5A
private const val KICK_ALL = MEDIA or 0x5B
private const val HOST_CONTROL_PEER = MEDIA or 0x5D
private const val HOST_CONTROL_ALL_PEERS = MEDIA or 0x5E

/** Socket-service host-control events. */
internal val SOCKET_SERVICE_HOST_CONTROLS = setOf(GLOBAL_PIN_PEER, KICK_PEER, KICK_ALL, HOST_CONTROL_PEER, HOST_CONTROL_ALL_PEERS)

/**
 * One socket-service host-control event from [from]: the pushes it causes, and its reply (a pin gets
 * none). A kicked peer leaves the room; a force-muted peer's producers of that kind are paused.
 */
internal fun SocketService.hostControl(from: Peer, room: Room, event: Int, payload: ByteString): ByteArray? {
    val host = from.participant.preset.host
    fun status(done: Boolean) = if (host && done) "success" else "refused"
    fun joined(id: String) = room.peers[id]?.takeIf { it.joined }
    fun mute(peer: Peer, audio: Boolean, video: Boolean) = peer.producers.values
        .filter { !it.paused && !it.screenShare && (if (it.kind == "audio") audio else video) }
        .forEach { producer ->
            producer.paused = true
            val toggle = PeerProducerToggleBroadcastResponse(peer.id, state(producer)).encode()
            room.others(peer.id).forEach { push(it, SocketService.PRODUCER_TOGGLE_BROADCAST, toggle) }
        }
    return when (event) {
        KICK_PEER -> {
            val target = joined(KickPeerRequest.ADAPTER.decode(payload).peer_id)
            if (host && target != null) leave(target, room)
            KickPeerResponse(status(target != null)).encode()
        }
        KICK_ALL -> {
            if (host) room.others(from.id).forEach { leave(it, room) }
            KickAllPeersResponse(status(true)).encode()
        }
        HOST_CONTROL_PEER -> {
            val request = HostMediaControlForPeerRequest.ADAPTER.decode(payload)
            val target = joined(request.peer_id)
            if (host && target != null) mute(target, request.force_mute_audio, request.force_mute_video)
            HostMediaControlForPeerResponse(status(target != null)).encode()
        }
        HOST_CONTROL_ALL_PEERS -> {
            val request = HostMediaControlForAllPeerRequest.ADAPTER.decode(payload)
            if (host) room.others(from.id).forEach { mute(it, request.force_mute_audio, request.force_mute_video) }
            HostMediaControlForAllPeerResponse(status(true)).encode()
        }
        else -> {
            // An empty peer id unpins, which the push tells by carrying no payload.
            val id = GlobalPeerPinningRequest.ADAPTER.decode(payload).peer_id
            if (host && (id.isEmpty() || joined(id) != null)) room.joinedPeers().forEach {
                push(it, GLOBAL_PEER_PIN_BROADCAST, id.takeIf { it.isNotEmpty() }?.let { GlobalPeerPinningBroadcastResponse(it).encode() })
            }
            null
        }
    }
}
