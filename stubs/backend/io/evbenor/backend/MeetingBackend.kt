// Stands in for the meeting backend (REST API, socket service, room node and SFU) that the SDK
// talks to: a plain in-memory server on loopback for tests and the example app.
package io.evbenor.backend

import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

enum class MeetingType { GROUP_CALL, WEBINAR, LIVESTREAM }

/** What a participant may do: host or participant, the meeting type, and whether it waits to be let in. */
data class Preset(
    val host: Boolean = false,
    val meetingType: MeetingType = MeetingType.GROUP_CALL,
    val waitingRoom: Boolean = false,
) {
    val name get() = meetingType.name.lowercase() + if (host) "_host" else "_participant"
    /** Whether the participant waits until a host lets it in. */
    val waits get() = waitingRoom && !host
    /** ALLOWED, or CAN_REQUEST for participants of webinars and livestreams (they go on stage on request). */
    val canProduce get() = if (host || meetingType == MeetingType.GROUP_CALL) "ALLOWED" else "CAN_REQUEST"
}

/** One issued token's holder. [v2] tokens carry the meeting id; v1 tokens go with the room name. */
class Participant(
    val token: String, val userId: String, val name: String, val clientSpecificId: String,
    val preset: Preset, val room: Room, val v2: Boolean,
)

/** A peer connected to a room: one SDK client, on the room node or on the socket service. */
class Peer(val id: String, val participant: Participant) {
    var name = participant.name
    var joined = false
    var waitlisted = false
    /** Let in from the waiting room by a host. */
    var admitted = false
    /** Webinar stage status (RecordingStage.kt). */
    internal var stage = Stage.OFF
    var audioMuted = true
    /** Joined on the Hive path (socket service) rather than the room node: pushes go that way. */
    var viaHive = false
    /** Open connections (room node, socket service); the peer leaves the room when none is left. */
    val links = java.util.concurrent.atomic.AtomicInteger()
    val producers = ConcurrentHashMap<String, Producer>()
}

class Producer(val id: String, val kind: String, var paused: Boolean, val screenShare: Boolean, val trackId: String = "") {
    /** The rtpParameters the room-node client sent with produce. */
    var rtpParameters: kotlinx.serialization.json.JsonObject? = null
    /** Consuming peer id -> consumer id. */
    val consumers = ConcurrentHashMap<String, String>()
}

/** A meeting. [name] is the v1 room name and the v2 meeting id. */
class Room(val name: String, val title: String, val useHive: Boolean) {
    val uuid: String = UUID.randomUUID().toString()
    val peers = ConcurrentHashMap<String, Peer>()
    @Volatile var startedAt: String? = null
    /** The active recording's id, if any, and the active livestream's playback URL (Rest.kt). */
    @Volatile var recordingId: String? = null
    @Volatile var livestreamUrl: String? = null
    /** The room-node peer named the active speaker (RoomNode.speaker), if any. */
    @Volatile var activeSpeaker: String? = null
    /** Chat history and polls (ChatAndPolls.kt). */
    val chat = RoomChat()
    /** Active plugins by id (Plugins.kt). */
    val plugins = ConcurrentHashMap<String, RoomPlugin>()

    private val joins = java.util.concurrent.atomic.AtomicLong()
    private val joinOrder = ConcurrentHashMap<String, Long>()

    /** Joined peers in the order they joined. */
    fun joinedPeers() = peers.values.filter { it.joined }.sortedBy { joinOrder[it.id] }
    fun others(peerId: String) = joinedPeers().filter { it.id != peerId }

    fun join(peer: Peer, viaHive: Boolean) {
        peer.joined = true
        peer.viaHive = viaHive
        joinOrder[peer.id] = joins.incrementAndGet()
        if (startedAt == null) startedAt = java.time.Instant.now().toString()
    }

    /** A peer for [id] held by [participant]'s connection, or null if another participant holds that id. */
    fun connect(id: String, participant: Participant): Peer? =
        peers.computeIfAbsent(id) { Peer(id, participant) }.takeIf { it.participant === participant }?.also { it.links.incrementAndGet() }

    fun disconnect(peer: Peer) {
        if (peer.links.decrementAndGet() <= 0) { peers.remove(peer.id, peer); joinOrder.remove(peer.id) }
    }
}

/**
 * The stand-in backend. [start] binds REST + socket service (Ktor) and the room node (socket.io)
 * on free loopback ports; [createRoom] and [issueToken] set up what a test or the example needs.
 */
class MeetingBackend {
    val organizationId = "org-" + randomId(8)
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val rooms = ConcurrentHashMap<String, Room>()
    private val tokens = ConcurrentHashMap<String, Participant>()
    private var server: EmbeddedServer<*, *>? = null
    internal var roomNode: RoomNode? = null; private set
    internal var sockets: SocketService? = null; private set
    var port = 0; private set

    /** "http://127.0.0.1:PORT": the SDK's baseUrlWithoutVersion. */
    val baseUrl get() = "http://127.0.0.1:$port"
    val baseUrlV1 get() = "$baseUrl/v1"
    val baseUrlV2 get() = "$baseUrl/v2"
    /** The room node's socket.io URL, given out as roomNodeLink in the room data. */
    val roomNodeUrl get() = "http://127.0.0.1:${roomNode!!.port}"

    fun start(port: Int = 0): MeetingBackend {
        roomNode = RoomNode(this).also { it.start() }
        val sockets = SocketService(this).also { this.sockets = it }
        val engine = try {
            embeddedServer(CIO, port = port, host = "127.0.0.1") {
                restRoutes(this@MeetingBackend)
                uploadRoutes(this@MeetingBackend)
                sockets.install(this)
            }.also { it.start(wait = false) }
        } catch (e: Throwable) {
            roomNode?.stop()
            throw e
        }
        server = engine
        this.port = runBlocking { engine.engine.resolvedConnectors().first().port }
        return this
    }

    fun stop() {
        server?.stop(100, 500)
        roomNode?.stop()
    }

    fun createRoom(title: String, useHive: Boolean = false, name: String = "room-" + randomId(10)): Room =
        Room(name, title, useHive).also { require(rooms.putIfAbsent(name, it) == null) { "room $name exists" } }

    fun room(name: String): Room? = rooms[name]
    fun roomByUuid(uuid: String): Room? = rooms.values.firstOrNull { it.uuid == uuid }

    /** The plugin catalogue that the REST API lists, each as the SDK reads it. */
    val plugins = java.util.concurrent.CopyOnWriteArrayList<kotlinx.serialization.json.JsonObject>()

    fun addPlugin(id: String, name: String, baseURL: String) {
        plugins += buildJsonObject {
            put("id", id); put("name", name); put("description", name); put("picture", "")
            put("private", false); put("staggered", false); put("baseURL", baseURL)
        }
    }

    /** Issues a token for [name] in [room]; a v2 token's JWT payload holds meetingId, a v1 token goes with room.name. */
    fun issueToken(room: Room, name: String, preset: Preset = Preset(), v2: Boolean = true, clientSpecificId: String = name): String {
        val userId = UUID.randomUUID().toString()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = buildJsonObject {
            put("participantId", userId)
            put("orgId", organizationId)
            if (v2) put("meetingId", room.name)
            put("iat", System.currentTimeMillis() / 1000)
        }.toString()
        val body = header + "." + b64.encodeToString(payload.toByteArray())
        val token = body + "." + b64.encodeToString(sign(body))
        tokens[token] = Participant(token, userId, name, clientSpecificId, preset, room, v2)
        return token
    }

    /** The holder of a token this backend issued, or null: every other token is refused. */
    fun participant(token: String?): Participant? = token?.let { tokens[it] }

    internal fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    companion object {
        private val random = SecureRandom()
        fun randomId(n: Int) = (1..n).map { "0123456789abcdefghijklmnopqrstuvwxyz"[random.nextInt(36)] }.joinToString("")
    }
}

/** Runs the backend on its own: creates a room per path and prints tokens to use with it. */
fun main(args: Array<String>) {
    val backend = MeetingBackend().start(args.firstOrNull()?.toInt() ?: 0)
    val hive = backend.createRoom("Hive room", useHive = true, name = "hive-room")
    val node = backend.createRoom("Room-node room", useHive = false, name = "node-room")
    println("meeting backend on ${backend.baseUrl} (v1 ${backend.baseUrlV1}, v2 ${backend.baseUrlV2}), room node ${backend.roomNodeUrl}")
    for (room in listOf(hive, node)) {
        println("room ${room.name} (useHive=${room.useHive})")
        println("  v2 host token: " + backend.issueToken(room, "Host", Preset(host = true)))
        println("  v2 participant token: " + backend.issueToken(room, "Guest"))
        println("  v1 participant token (room name ${room.name}): " + backend.issueToken(room, "Guest v1", v2 = false))
    }
    Thread.currentThread().join()
}
