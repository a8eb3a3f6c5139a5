// Stands in for the meeting backend's room node: a socket.io (Engine.IO 4) endpoint that answers
// each "event://send-message" {type, payload} with an ack {type, payload} built from the room's
// state in memory, and pushes "event://server-simple-message" frames to the room's other peers.
package io.evbenor.backend

import com.corundumstudio.socketio.AckCallback
import com.corundumstudio.socketio.AuthorizationResult
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.HandshakeData
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class RoomNode(internal val backend: MeetingBackend) {
    private lateinit var server: SocketIOServer
    private val sessions = ConcurrentHashMap<UUID, Peer>()
    private val clients = ConcurrentHashMap<Peer, SocketIOClient>()
    /** Peers that have a receive transport, so consumers can be offered to them. */
    private val receiving = ConcurrentHashMap.newKeySet<Peer>()
    /** Peers whose receive transport was acked but that may not have set it up yet (see handle). */
    private val settingUpReceive = ConcurrentHashMap.newKeySet<Peer>()
    private val transports = ConcurrentHashMap<String, Boolean>() // transport id -> producing
    var port = 0; private set

    /** netty-socketio does not report a port it chose, so a free one is picked and bound (a few tries). */
    fun start() {
        for (attempt in 1..5) {
            val free = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            val config = Configuration().apply {
                hostname = "127.0.0.1"
                port = free
                setAuthorizationListener { AuthorizationResult(authorized(it)) }
            }
            server = SocketIOServer(config)
            server.addConnectListener(::onConnect)
            server.addDisconnectListener(::onDisconnect)
            server.addEventListener(SEND, Any::class.java) { client, data, ack ->
                val peer = sessions[client.sessionId] ?: return@addEventListener
                val text = data as? String ?: mapper.writeValueAsString(data)
                val afterAck = mutableListOf<() -> Unit>()
                synchronized(peer.participant.room) {
                    val reply = handle(peer, Json.parseToJsonElement(text).jsonObject, afterAck)
                    if (ack.isAckRequested) ack.sendAckData(reply.toString())
                    afterAck.forEach { it() }
                }
            }
            try {
                server.start(); port = free; return
            } catch (e: Exception) {
                server.stop()
                if (attempt == 5) throw e
            }
        }
    }

    fun stop() = server.stop()

    private fun param(data: HandshakeData, name: String) = data.urlParams[name]?.firstOrNull()

    /** The token must be one this backend issued, for the room the client names. */
    private fun authorized(data: HandshakeData): Boolean {
        val p = backend.participant(param(data, "authToken")) ?: return false
        return param(data, "roomURL") == p.room.name && param(data, "peerId") != null
    }

    private fun onConnect(client: SocketIOClient) {
        val data = client.handshakeData
        val p = backend.participant(param(data, "authToken")) ?: return client.disconnect()
        val peer = p.room.connect(param(data, "peerId")!!, p) ?: return client.disconnect()
        clients[peer] = client
        sessions[client.sessionId] = peer
    }

    private fun onDisconnect(client: SocketIOClient) {
        val peer = sessions.remove(client.sessionId) ?: return
        clients.remove(peer)
        receiving.remove(peer)
        settingUpReceive.remove(peer)
        val room = peer.participant.room
        synchronized(room) {
            if (peer.joined && !peer.viaHive) left(room, peer)
            room.disconnect(peer)
            if (peer.waitlisted) hosts(room).forEach { push(it, "websocket/waitlist-peer-closed", buildJsonObject { put("id", peer.id) }) }
        }
    }

    /** To the peer's room-node connection; a Hive peer has one for stage and waiting-room messages. */
    internal fun push(to: Peer, type: String, payload: JsonObject) {
        clients[to]?.sendEvent(PUSH, message(type, payload).toString())
    }

    /** [peer] leaves [room] (it closed or was kicked): the others are told, and the speaker and the stage selection follow. */
    internal fun left(room: Room, peer: Peer) {
        peer.joined = false
        peer.producers.clear()
        room.joinedPeers().forEach { push(it, "websocket/peer-closed", buildJsonObject { put("id", peer.id) }) }
        speaker(room, peer, speaking = false)
        backend.sendStageSelection(room)
    }

    /**
     * The stand-in hears no audio, so the peer that unmuted last stands for the one speaking: names
     * [peer] the active speaker to the room, or, when it mutes or leaves as that speaker, tells the
     * room that no one speaks.
     */
    private fun speaker(room: Room, peer: Peer, speaking: Boolean) {
        if (!speaking && room.activeSpeaker != peer.id) return
        room.activeSpeaker = peer.id.takeIf { speaking }
        val (type, body) = if (speaking) "websocket/active-speaker" to buildJsonObject { put("peerId", peer.id) }
            else "websocket/no-active-speaker" to JsonObject(emptyMap())
        room.joinedPeers().forEach { push(it, type, body) }
    }

    private fun hosts(room: Room) = room.joinedPeers().filter { it.participant.preset.host }

    /** One `event://send-message`: its ack, and the pushes it causes. */
    private fun handle(peer: Peer, message: JsonObject, afterAck: MutableList<() -> Unit>): JsonObject {
        val room = peer.participant.room
        val payload = message["payload"] as? JsonObject ?: JsonObject(emptyMap())
        fun str(key: String) = payload[key]?.jsonPrimitive?.content
        // The client sets its receive transport up from the ack and only then sends its next
        // message; from there on it can take consumers, first those of the producers already in the room.
        if (settingUpReceive.remove(peer) && receiving.add(peer)) afterAck += {
            room.others(peer.id).forEach { owner -> owner.producers.values.forEach { offerConsumer(owner, it, peer) } }
        }
        return when (val type = message["type"]?.jsonPrimitive?.content) {
            "getRoomState" -> message("websocket/room-state", buildJsonObject {
                putJsonObject("roomState") {
                    put("roomName", room.name)
                    put("displayTitle", room.title)
                    put("roomUUID", room.uuid)
                    put("peers", peersJson(room.others(peer.id)))
                    putJsonArray("plugins") {
                        room.plugins.values.forEach { add(buildJsonObject {
                            put("id", it.id); put("staggered", it.staggered); put("enabledBy", it.enabledBy)
                            putJsonArray("stores") {}; putJsonArray("ACLAccessRemovedUsers") {}
                            putJsonArray("ACLAccessGrantedUsers") {}; put("ACLType", "NONE")
                        }) }
                    }
                }
            })
            "getRouterRtpCapabilities" -> message("websocket/router-capability", routerCapabilities)
            "joinRoom" -> {
                str("displayName")?.let { peer.name = it }
                peer.audioMuted = payload["audioMuted"]?.jsonPrimitive?.booleanOrNull ?: false // omitted when false
                if (peer.participant.preset.waits && !peer.admitted) {
                    peer.waitlisted = true
                    hosts(room).forEach { push(it, "websocket/waitlist-peer-added", buildJsonObject { put("id", peer.id); put("name", peer.name) }) }
                    return message("websocket/join-room", buildJsonObject { put("waitlisted", true) })
                }
                peer.waitlisted = false
                if (!peer.joined) {
                    room.joinedPeers().forEach { push(it, "websocket/peer-joined", peerJson(peer)) }
                    room.join(peer, viaHive = false)
                    afterAck += { backend.sendStageSelection(room) }
                }
                message("websocket/join-room", buildJsonObject {
                    put("waitlisted", false)
                    put("peers", JsonArray(peersJson(room.others(peer.id)) + recorderPeers(room)))
                    put("waitlistedPeers", peersJson(if (peer.participant.preset.host) room.peers.values.filter { it.waitlisted } else emptyList()))
                    put("requestToJoinPeersList", peersJson(room.others(peer.id).filter { peer.participant.preset.host && it.stage == Stage.REQUESTED }))
                    put("startedAt", room.startedAt)
                })
            }
            "createWebRtcTransport" -> {
                val producing = payload["producing"]?.jsonPrimitive?.boolean == true
                val id = UUID.randomUUID().toString()
                transports[id] = producing
                if (!producing && peer !in receiving) settingUpReceive.add(peer)
                message("websocket/create-transport", transportJson(id, payload["forceTcp"]?.jsonPrimitive?.booleanOrNull == true))
            }
            "connectWebRtcTransport" -> message("websocket/connect-transport", buildJsonObject {
                put("id", str("transportId")); put("producing", transports[str("transportId")])
            })
            "produce" -> {
                val appData = payload["appData"] as? JsonObject
                val producer = Producer(
                    UUID.randomUUID().toString(), str("kind") ?: "video", false,
                    appData?.get("screenShare")?.jsonPrimitive?.booleanOrNull == true,
                )
                producer.rtpParameters = payload["rtpParameters"] as? JsonObject
                peer.producers[producer.id] = producer
                afterAck += { offerToRoom(peer, producer) }
                message("websocket/producer-connect", buildJsonObject { put("id", producer.id) })
            }
            "pauseProducer", "resumeProducer", "closeProducer" -> {
                val producer = peer.producers[str("producerId")]
                    ?: return message(ERROR, buildJsonObject { put("error", "no producer ${str("producerId")}") })
                val event = when (type) {
                    "pauseProducer" -> "websocket/consumer-paused"
                    "resumeProducer" -> "websocket/consumer-resumed"
                    else -> "websocket/consumer-closed"
                }
                producer.paused = type == "pauseProducer"
                if (type == "closeProducer") peer.producers.remove(producer.id)
                tellConsumers(room, producer, event)
                message(if (type == "closeProducer") "websocket/producer-closed" else "websocket/producer-connect", buildJsonObject { put("id", producer.id) })
            }
            "muteSelf", "unmuteSelf" -> {
                peer.audioMuted = type == "muteSelf"
                val event = if (peer.audioMuted) "websocket/peer-muted" else "websocket/peer-unmuted"
                val body = buildJsonObject { put("peerId", peer.id) }
                room.joinedPeers().forEach { push(it, event, body) } // the muted peer too: its own state follows the push
                speaker(room, peer, speaking = !peer.audioMuted)
                message(event, body)
            }
            "getPage" -> {
                val page = payload["pageNum"]?.jsonPrimitive?.intOrNull ?: 0
                val ids = selectable(room, peer).filter { it.id != peer.id }.map { it.id }.chunked(PAGE_SIZE).getOrNull(page).orEmpty()
                message("websocket/get-page", buildJsonObject { putJsonArray("peerIds") { ids.forEach { add(JsonPrimitive(it)) } } })
            }
            // Chat and polls (ChatAndPolls.kt): a sent message or a new or voted poll goes to every joined peer, the sender too.
            "getPolls" -> message("websocket/get-polls", buildJsonObject { putJsonObject("polls") { room.chat.polls.forEach { put(it.id, it.json()) } } })
            "getChatMessages" -> message("websocket/get-chat-messages", buildJsonObject { put("messages", JsonArray(room.chat.messages.map { it.json() })) })
            "chatMessage" -> {
                val time = payload["time"]?.jsonPrimitive?.longOrNull ?: System.currentTimeMillis()
                val chatType = payload["type"]?.jsonPrimitive?.intOrNull ?: 0
                val body = room.chat.post(peer, chatType, str("message"), str("link"), str("name"), payload["size"]?.jsonPrimitive?.longOrNull, time).json()
                room.joinedPeers().forEach { push(it, "websocket/new-chat-message", body) }
                message("websocket/new-chat-message", body)
            }
            "newPoll", "votePoll" -> {
                val poll = if (type == "newPoll") room.chat.create(peer, str("question").orEmpty(),
                    payload["options"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty(),
                    payload["anonymous"]?.jsonPrimitive?.booleanOrNull == true, payload["hideVotes"]?.jsonPrimitive?.booleanOrNull == true)
                    else room.chat.vote(peer, str("pollId").orEmpty(), payload["index"]?.jsonPrimitive?.intOrNull ?: -1)
                val body = buildJsonObject { put("poll", poll?.json() ?: return message(ERROR, buildJsonObject { put("error", "$type refused") })) }
                room.joinedPeers().forEach { push(it, "websocket/update-poll", body) }
                message("websocket/update-poll", body)
            }
            "acceptWaitingRequest", "rejectWaitingRequest" -> {
                val waiting = room.peers[str("id")]?.takeIf { it.waitlisted && peer.participant.preset.host }
                    ?: return message(ERROR, buildJsonObject { put("error", "no waiting peer ${str("id")} for this host") })
                waiting.waitlisted = false
                waiting.admitted = type == "acceptWaitingRequest"
                push(waiting, if (waiting.admitted) "websocket/waitlist-accepted" else "websocket/waitlist-rejected", buildJsonObject {})
                hosts(room).forEach { push(it, "websocket/waitlist-peer-closed", buildJsonObject { put("id", waiting.id) }) }
                message("websocket/waitlist-peer-closed", buildJsonObject { put("id", waiting.id) })
            }
            "roomMessage" -> {
                room.others(peer.id).forEach { push(it, "websocket/room-message", payload) }
                message("websocket/room-message", payload)
            }
            // A host starts or closes a catalogue plugin; every joined peer, the host too, is told.
            "addPlugin", "removePlugin" -> {
                val adding = type == "addPlugin"
                val plugin = (if (adding) backend.activatePlugin(peer, str("id"), payload["staggered"]?.jsonPrimitive?.booleanOrNull == true)
                    else deactivatePlugin(peer, str("id")))
                    ?: return message(ERROR, buildJsonObject { put("error", "$type ${str("id")} refused") })
                val event = if (adding) "websocket/enable-plugin" else "websocket/disable-plugin"
                val body = buildJsonObject { put("id", plugin.id); if (adding) put("enabledBy", plugin.enabledBy) }
                room.joinedPeers().forEach { push(it, event, body) }
                message(event, body)
            }
            in ROOM_NODE_HOST_CONTROLS -> hostControl(peer, room, type!!, payload)
            in ROOM_NODE_STAGE -> stage(peer, room, type!!, message["payload"])
            else -> message(ERROR, buildJsonObject { put("error", "message type $type is not handled by the stand-in room node") })
        }
    }

    /** Offers [owner]'s new [producer] to the room's other peers that can take consumers. */
    internal fun offerToRoom(owner: Peer, producer: Producer) =
        owner.participant.room.others(owner.id).filter { it in receiving }.forEach { offerConsumer(owner, producer, it) }

    /** Tells the consumers of [producer] that it paused, resumed or closed ([event]). */
    internal fun tellConsumers(room: Room, producer: Producer, event: String) = producer.consumers.forEach { (peerId, consumerId) ->
        room.peers[peerId]?.let { push(it, event, buildJsonObject { put("id", consumerId) }) }
    }

    /** A new-consumer push to [to] for [owner]'s producer, its rtpParameters echoed with the consumer's own mid. */
    private fun offerConsumer(owner: Peer, producer: Producer, to: Peer) {
        val rtp = producer.rtpParameters ?: return // a Hive producer: consumed over the socket service
        if (to.viaHive) return
        val consumerId = UUID.randomUUID().toString()
        producer.consumers[to.id] = consumerId
        val consumerRtp = JsonObject(rtp + mapOf(
            "mid" to JsonPrimitive(producer.consumers.size.toString()),
            "encodings" to buildJsonArray { add(buildJsonObject { put("ssrc", (1..Int.MAX_VALUE).random()) }) },
        ))
        val body = buildJsonObject {
            put("peerId", owner.id); put("producerId", producer.id); put("id", consumerId); put("kind", producer.kind)
            put("type", "simple"); put("rtpParameters", consumerRtp); put("producerPaused", producer.paused)
            putJsonObject("appData") { put("peerId", owner.id); put("screenShare", producer.screenShare) }
        }
        // The client acks a new-consumer once it has consumed it; the consumer is then resumed
        // unless its producer is paused.
        clients[to]?.sendEvent(PUSH, object : AckCallback<Any>(Any::class.java, 30) {
            override fun onSuccess(result: Any?) = synchronized(owner.participant.room) {
                if (!producer.paused && producer.consumers[to.id] == consumerId) push(to, "websocket/consumer-resumed", buildJsonObject { put("id", consumerId) })
            }
        }, message("websocket/new-consumer", body).toString())
    }

    private fun peersJson(peers: List<Peer>) = buildJsonArray { peers.forEach { add(peerJson(it)) } }

    private fun peerJson(peer: Peer) = buildJsonObject {
        val p = peer.participant
        put("id", peer.id); put("userId", p.userId); put("name", peer.name); put("isHost", p.preset.host)
        put("clientSpecificId", p.clientSpecificId); put("audioMuted", peer.audioMuted)
        putJsonObject("flags") { put("hiddenParticipant", false); put("webinarHiddenParticipant", false) }
        putJsonObject("metadata") { put("view_type", p.preset.meetingType.name); put("preset_name", p.preset.name) }
    }

    /** ICE and DTLS parameters of a new transport: fresh credentials and a loopback host candidate. */
    private fun transportJson(id: String, forceTcp: Boolean) = buildJsonObject {
        put("id", id)
        putJsonObject("iceParameters") {
            put("usernameFragment", MeetingBackend.randomId(16)); put("password", MeetingBackend.randomId(32)); put("iceLite", true)
        }
        putJsonArray("iceCandidates") {
            add(buildJsonObject {
                put("foundation", if (forceTcp) "tcpcandidate" else "udpcandidate"); put("ip", "127.0.0.1")
                put("port", 40000 + (id.hashCode() and 0x3fff)); put("priority", 1076302079)
                put("protocol", if (forceTcp) "tcp" else "udp"); put("type", "host")
                if (forceTcp) put("tcpType", "passive")
            })
        }
        putJsonObject("dtlsParameters") {
            put("role", "auto")
            // The fingerprint here is a SHA-256 hash of the transport id, unlike that of a DTLS
            // endpoint, which is the hash of the certificate it presents in the handshake.
            putJsonArray("fingerprints") { add(buildJsonObject { put("algorithm", "sha-256"); put("value", fingerprint(id)) }) }
        }
    }

    companion object {
        const val SEND = "event://send-message"
        const val PUSH = "event://server-simple-message"
        const val ERROR = "websocket/room-message"
        const val PAGE_SIZE = 6
        private val mapper = ObjectMapper()

        fun message(type: String, payload: JsonElement) = buildJsonObject { put("type", type); put("payload", payload) }

        /** A sha-256 fingerprint in SDP form, derived from the transport id. */
        fun fingerprint(seed: String): String = java.security.MessageDigest.getInstance("SHA-256")
            .digest(seed.toByteArray()).joinToString(":") { "%02X".format(it) }

        /** The router's codecs and header extensions (opus, VP8 and H264 with RTX). */
        val routerCapabilities: JsonObject = buildJsonObject {
            fun fb(vararg pairs: Pair<String, String>) = buildJsonArray {
                pairs.forEach { (t, p) -> add(buildJsonObject { put("type", t); put("parameter", p) }) }
            }
            val videoFb = fb("nack" to "", "nack" to "pli", "ccm" to "fir", "goog-remb" to "", "transport-cc" to "")
            putJsonArray("codecs") {
                add(buildJsonObject {
                    put("kind", "audio"); put("mimeType", "audio/opus"); put("preferredPayloadType", 100)
                    put("clockRate", 48000); put("channels", 2); put("rtcpFeedback", fb("transport-cc" to ""))
                })
                for ((mime, pt) in listOf("video/VP8" to 101, "video/H264" to 103)) {
                    add(buildJsonObject {
                        put("kind", "video"); put("mimeType", mime); put("preferredPayloadType", pt)
                        put("clockRate", 90000); put("rtcpFeedback", videoFb)
                        if (mime == "video/H264") putJsonObject("parameters") {
                            put("packetization-mode", 1); put("level-asymmetry-allowed", 1); put("profile-level-id", "42e01f")
                        }
                    })
                    add(buildJsonObject {
                        put("kind", "video"); put("mimeType", "video/rtx"); put("preferredPayloadType", pt + 1)
                        put("clockRate", 90000); put("rtcpFeedback", fb()); putJsonObject("parameters") { put("apt", pt) }
                    })
                }
            }
            putJsonArray("headerExtensions") {
                var id = 0
                for (uri in listOf("urn:ietf:params:rtp-hdrext:sdes:mid", "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time",
                    "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01")) {
                    id++
                    for (kind in listOf("audio", "video")) add(buildJsonObject {
                        put("kind", kind); put("uri", uri); put("preferredId", id); put("preferredEncrypt", false); put("direction", "sendrecv")
                    })
                }
            }
        }
    }
}
