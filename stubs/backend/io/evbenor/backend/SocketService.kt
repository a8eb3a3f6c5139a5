// Stands in for the meeting backend's socket service and the Hive SFU behind it: binary WebSocket
// frames of message.v1.SocketMessage at /ws; a reply carries the request's event and message id.
// Session descriptions are answered from the client's own offer.
package io.evbenor.backend

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import media.CreateTransportRequest
import media.CreateTransportResponse
import media.ProducerKind
import media.ProducerState
import media.SessionDescription
import media.edge.ConsumePeerRequest
import media.edge.ConsumePeerResponse
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerIdsMap
import media.edge.ConsumerState
import media.edge.Participant as WireParticipant
import media.edge.PeerJoinBroadcastResponse
import media.edge.PeerJoinCompleteResponse
import media.edge.PeerJoinRequest
import media.edge.PeerLeaveBroadcastResponse
import media.edge.PeerLeaveResponse
import media.edge.PeerProducerCloseBroadcastResponse
import media.edge.PeerProducerCreateBroadcastResponse
import media.edge.PeerProducerToggleBroadcastResponse
import media.edge.ProducerCloseRequest
import media.edge.ProducerClosingResponse
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerToggleRequest
import media.edge.ProducerTrack
import media.edge.RoomState
import media.edge.SelectedPeersResponse
import message.v1.SocketMessage
import okio.ByteString
import okio.ByteString.Companion.toByteString
import socket.chat.GetChatMessagesResponse
import socket.chat.SendChatMessageToRoomRequest
import socket.chat.SendChatMessageToRoomResponse
import socket.plugin.AddPluginRequest
import socket.plugin.EnabledPlugin
import socket.plugin.GetPluginsResponse
import socket.plugin.PluginRequest
import socket.plugin.PluginResponse
import socket.polls.GetPollsResponse
import socket.polls.NewPollRequest
import socket.polls.UpdatePollResponse
import socket.polls.VotePollRequest
import socket.room.BroadcastMessage
import socket.room.JoinRoomRequest

internal class SocketService(private val backend: MeetingBackend) {
    private val sessions = ConcurrentHashMap<Peer, DefaultWebSocketServerSession>()
    /** ICE credentials per (peer, consuming) transport, reused when that transport renegotiates. */
    private val transports = ConcurrentHashMap<Pair<Peer, Boolean>, Ice>()

    private class Ice(val id: String, val ufrag: String, val pwd: String)

    fun install(app: Application) {
        app.install(WebSockets)
        app.routing { webSocket("/ws") { serve() } }
    }

    private suspend fun DefaultWebSocketServerSession.serve() {
        val q = call.request.queryParameters
        val p = backend.participant(q["authToken"])
        val peer = p?.takeIf { q["roomID"] == it.room.name }?.let { q["peerID"]?.let { id -> it.room.connect(id, p) } }
            ?: return close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "auth token not issued for this room"))
        val room = p.room
        sessions[peer] = this
        try {
            for (frame in incoming) {
                if (frame !is Frame.Binary) continue
                val message = SocketMessage.ADAPTER.decode(frame.readBytes())
                val reply = synchronized(room) { handle(peer, room, message.event, message.id, message.payload ?: ByteString.EMPTY) }
                if (reply != null) send(Frame.Binary(true, SocketMessage(message.event, message.id, reply.toByteString()).encode()))
            }
        } finally {
            sessions.remove(peer, this)
            synchronized(room) {
                if (peer.joined && peer.viaHive) leave(peer, room)
                transports.keys.removeAll { it.first === peer }
                room.disconnect(peer)
            }
        }
    }

    /** Sends a push to a peer that joined on the Hive path; [id] is the message id of the request it answers. */
    internal fun push(to: Peer, event: Int, payload: ByteArray?, id: String = "") {
        if (!to.viaHive) return
        sessions[to]?.outgoing?.trySend(Frame.Binary(true, SocketMessage(event, id, payload?.toByteString()).encode()))
    }

    internal fun broadcast(room: Room, from: Peer, event: Int, payload: ByteArray) =
        room.others(from.id).forEach { push(it, event, payload) }

    /** One request: the reply's payload, or null for events the client only sends. */
    private fun handle(peer: Peer, room: Room, event: Int, id: String, payload: ByteString): ByteArray? = when (event) {
        ROOM_JOIN -> {
            JoinRoomRequest.ADAPTER.decode(payload).peer?.display_name?.takeIf { it.isNotEmpty() }?.let { peer.name = it }
            ByteArray(0)
        }
        MEDIA_JOIN -> {
            PeerJoinRequest.ADAPTER.decode(payload).display_name.takeIf { it.isNotEmpty() }?.let { peer.name = it }
            null
        }
        SELF_JOIN_COMPLETE -> {
            val others = room.others(peer.id)
            room.join(peer, viaHive = true)
            broadcast(room, peer, PEER_JOINED_BROADCAST, PeerJoinBroadcastResponse(participant(peer, withProducers = false)).encode())
            backend.sendStageSelection(room)
            PeerJoinCompleteResponse(
                participants = others.map { participant(it, withProducers = true) },
                room_state = RoomState(room.recordingId != null, room.title, room.uuid, room.name),
                selected_peers = SelectedPeersResponse(audio_peers = selectable(room, peer).filter { it.id != peer.id }.take(RoomNode.PAGE_SIZE).map { it.id }),
            ).encode()
        }
        CREATE_TRANSPORT -> {
            val request = CreateTransportRequest.ADAPTER.decode(payload)
            val ice = Ice(UUID.randomUUID().toString(), MeetingBackend.randomId(16), MeetingBackend.randomId(32))
            transports[peer to request.consuming] = ice
            CreateTransportResponse(ice.id, answer(request.description, ice)).encode()
        }
        PRODUCE -> {
            val request = ProducerCreateRequest.ADAPTER.decode(payload)
            val producer = Producer(UUID.randomUUID().toString(), request.kind, request.paused, request.screen_share, request.track_id)
            peer.producers[producer.id] = producer
            if (peer.joined) broadcast(room, peer, PRODUCER_CREATE_BROADCAST, PeerProducerCreateBroadcastResponse(peer.id, state(producer)).encode())
            ProducerCreateResponse(producer.id, answer(request.description, transports[peer to false])).encode()
        }
        CONSUME -> {
            val request = ConsumePeerRequest.ADAPTER.decode(payload)
            val producers = room.peers[request.peer_id]?.producers?.values.orEmpty()
                .filter { request.producer_id.isEmpty() || it.id == request.producer_id }
            ConsumePeerResponse(ConsumerIdsMap(producers.associate { producer ->
                val consumerId = UUID.randomUUID().toString()
                producer.consumers[peer.id] = consumerId
                producer.id to ConsumerState(consumerId, state(producer), ProducerTrack(producer.trackId, request.peer_id))
            })).encode()
        }
        TOGGLE_PRODUCER -> {
            val request = ProducerToggleRequest.ADAPTER.decode(payload)
            peer.producers[request.producer_id]?.let { producer ->
                producer.paused = request.pause
                broadcast(room, peer, PRODUCER_TOGGLE_BROADCAST, PeerProducerToggleBroadcastResponse(peer.id, state(producer)).encode())
            }
            null
        }
        CLOSE_PRODUCER -> {
            val request = ProducerCloseRequest.ADAPTER.decode(payload)
            peer.producers.remove(request.producerId)?.let { producer ->
                broadcast(room, peer, PRODUCER_CLOSE_BROADCAST, PeerProducerCloseBroadcastResponse(peer.id, state(producer)).encode())
            }
            ProducerClosingResponse(answer(request.description, transports[peer to false])).encode()
        }
        CLOSE_CONSUMER -> {
            val ids = ConsumerCloseRequest.ADAPTER.decode(payload).consumer_ids.toSet()
            room.peers.values.forEach { other -> other.producers.values.forEach { it.consumers.values.removeAll(ids) } }
            null
        }
        LEAVE -> {
            if (peer.joined) leave(peer, room)
            PeerLeaveResponse("success").encode()
        }
        BROADCAST_MESSAGE -> {
            broadcast(room, peer, BROADCAST_MESSAGE, BroadcastMessage.ADAPTER.decode(payload).encode())
            null
        }
        // Chat and polls (ChatAndPolls.kt): a sent message or a new or voted poll goes to every joined peer, the sender too.
        CHAT_GET_MESSAGES -> GetChatMessagesResponse(room.chat.messages.map { it.wire() }).encode()
        CHAT_SEND -> {
            val request = SendChatMessageToRoomRequest.ADAPTER.decode(payload)
            val message = SendChatMessageToRoomResponse(room.chat.post(peer, request.messageType, request.message).wire()).encode()
            room.joinedPeers().forEach { push(it, CHAT_SEND, message) }
            null
        }
        POLLS_GET -> GetPollsResponse(room.chat.polls.map { it.wire() }).encode()
        POLL_CREATE, POLL_VOTE -> {
            val poll = if (event == POLL_CREATE) NewPollRequest.ADAPTER.decode(payload).let { room.chat.create(peer, it.question, it.options, it.anonymous, false) }
                else VotePollRequest.ADAPTER.decode(payload).let { room.chat.vote(peer, it.pollId, it.index) }
            val update = UpdatePollResponse(poll?.wire() ?: return null).encode()
            room.joinedPeers().forEach { push(it, if (event == POLL_CREATE) POLL_CREATE else POLL_UPDATE, update) }
            null
        }
        // A host starts or closes a catalogue plugin; every joined peer, the host too, is told.
        PLUGIN_ADD -> {
            val request = AddPluginRequest.ADAPTER.decode(payload)
            backend.activatePlugin(peer, request.plugin_id, request.staggered)?.let { plugin ->
                room.joinedPeers().forEach { push(it, PLUGIN_ADD, PluginResponse(plugin.id, enabled_by = plugin.enabledBy).encode()) }
            }
            null
        }
        PLUGIN_REMOVE -> {
            deactivatePlugin(peer, PluginRequest.ADAPTER.decode(payload).plugin_id)?.let { plugin ->
                room.joinedPeers().forEach { push(it, PLUGIN_REMOVE, PluginResponse(plugin.id, disabled_by = peer.participant.userId).encode()) }
            }
            null
        }
        PLUGINS_GET -> GetPluginsResponse(room.plugins.values.map { EnabledPlugin(it.id, it.enabledBy) }).encode()
        in SOCKET_SERVICE_HOST_CONTROLS -> hostControl(peer, room, event, payload)
        in SOCKET_SERVICE_PLUGIN_MESSAGES -> pluginMessage(peer, room, event, id, payload)
        // TOGGLE_CONSUMER and RENEGOTIATE need no answer here. Recording broadcasts are pushed from
        // RecordingStage.kt. Livestream-stage events come with their issues.
        else -> null
    }

    internal fun leave(peer: Peer, room: Room) {
        peer.joined = false
        peer.producers.clear()
        room.joinedPeers().forEach { push(it, PEER_LEAVE_BROADCAST, PeerLeaveBroadcastResponse(peer.id).encode()) }
        backend.sendStageSelection(room)
    }

    private fun participant(peer: Peer, withProducers: Boolean) = WireParticipant(
        peer.id, peer.participant.userId, peer.name,
        if (withProducers) peer.producers.values.map { state(it) } else emptyList(),
    )

    internal fun state(p: Producer) =
        ProducerState(p.id, if (p.kind == "audio") ProducerKind.AUDIO else ProducerKind.VIDEO, p.paused, p.screenShare)

    /** The answer to the client's offer, on the transport's own ICE and DTLS parameters. */
    private fun answer(offer: SessionDescription?, ice: Ice?): SessionDescription? {
        if (offer == null || ice == null) return null
        val sdp = buildList {
            for (line in offer.sdp.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
                when {
                    line.startsWith("a=ice-ufrag:") -> add("a=ice-ufrag:${ice.ufrag}")
                    line.startsWith("a=ice-pwd:") -> {
                        add("a=ice-pwd:${ice.pwd}")
                        // A real SFU answer carries candidates it has gathered itself. This one
                        // offers only a fixed loopback host candidate. Its port is 40000 plus the
                        // transport id's hash masked to 14 bits (0 to 16383), so it falls between
                        // 40000 and 56383.
                        add("a=candidate:1 1 udp 2130706431 127.0.0.1 ${40000 + (ice.id.hashCode() and 0x3fff)} typ host")
                    }
                    line.startsWith("a=fingerprint:") -> add("a=fingerprint:sha-256 ${RoomNode.fingerprint(ice.id)}")
                    line.startsWith("a=setup:") -> add("a=setup:passive")
                    line == "a=sendonly" -> add("a=recvonly")
                    line == "a=recvonly" -> add("a=sendonly")
                    line.startsWith("a=ssrc") || line.startsWith("a=msid") || line.startsWith("a=candidate") ||
                        line.startsWith("a=ice-options") || line == "a=end-of-candidates" -> Unit
                    line.startsWith("t=") -> { add(line); add("a=ice-lite") }
                    else -> add(line)
                }
            }
        }.joinToString("\r\n", postfix = "\r\n")
        return SessionDescription(offer.target, "answer", sdp)
    }

    companion object {
        private const val MEDIA = 0x01000000
        const val ROOM_JOIN = 3
        const val BROADCAST_MESSAGE = 29
        const val CHAT_GET_MESSAGES = 1 shl 16
        const val CHAT_SEND = (1 shl 16) + 1
        const val POLL_CREATE = 3 shl 16
        const val POLLS_GET = (3 shl 16) + 1
        const val POLL_VOTE = (3 shl 16) + 2
        const val POLL_UPDATE = (3 shl 16) + 3
        const val PLUGINS_GET = 2 shl 16
        const val PLUGIN_ADD = (2 shl 16) + 1
        const val PLUGIN_REMOVE = (2 shl 16) + 6
        const val CREATE_TRANSPORT = MEDIA or 0x01
        const val PRODUCE = MEDIA or 0x02
        const val CONSUME = MEDIA or 0x03
        const val TOGGLE_PRODUCER = MEDIA or 0x04
        const val CLOSE_PRODUCER = MEDIA or 0x06
        const val CLOSE_CONSUMER = MEDIA or 0x07
        const val MEDIA_JOIN = MEDIA or 0x10
        const val LEAVE = MEDIA or 0x11
        const val SELF_JOIN_COMPLETE = MEDIA or 0x14
        const val PEER_JOINED_BROADCAST = MEDIA or 0x19
        const val PEER_LEAVE_BROADCAST = MEDIA or 0x1A
        const val PRODUCER_CREATE_BROADCAST = MEDIA or 0x1B
        const val PRODUCER_TOGGLE_BROADCAST = MEDIA or 0x1C
        const val PRODUCER_CLOSE_BROADCAST = MEDIA or 0x1D
    }
}
