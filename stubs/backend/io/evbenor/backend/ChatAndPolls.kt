// Stands in for the meeting backend's chat, polls and chat-file storage: each room's messages and
// polls in memory, in the socket service's protobuf form and the room node's JSON form, and
// presigned upload URLs that a PUT stores a file under and a GET reads it back from.
package io.evbenor.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.application.Application
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import socket.chat.ChatMessage
import socket.polls.Poll
import socket.polls.PollOption
import socket.polls.PollVote

/** One chat message to the room: [type] 0 text, 1 image, 2 file; [link], [file] and [size] for images and files. */
class ChatEntry(
    val id: String, val from: Peer, val type: Int, val text: String?, val link: String?,
    val file: String?, val size: Long?, val timeMs: Long,
)

class PollEntry(val id: String, val question: String, val options: List<String>, val anonymous: Boolean,
                val hideVotes: Boolean, val createdBy: String) {
    /** Voters per option; a peer votes once per poll. */
    val votes = options.map { CopyOnWriteArrayList<Peer>() }
}

/** A room's chat history and polls, in the order they came. */
class RoomChat {
    val messages = CopyOnWriteArrayList<ChatEntry>()
    val polls = CopyOnWriteArrayList<PollEntry>()

    fun post(from: Peer, type: Int, text: String?, link: String?, file: String?, size: Long?, timeMs: Long) =
        ChatEntry(UUID.randomUUID().toString(), from, type, text, link, file, size, timeMs).also { messages += it }

    fun create(by: Peer, question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean): PollEntry? {
        if (!by.participant.preset.host || question.isEmpty() || options.count { it.isNotEmpty() } < 2) return null
        return PollEntry(UUID.randomUUID().toString(), question, options, anonymous, hideVotes, by.name).also { polls += it }
    }

    /** The poll after [voter]'s vote for option [index], or null when there is no such poll or option. */
    fun vote(voter: Peer, pollId: String, index: Int): PollEntry? {
        val poll = polls.firstOrNull { it.id == pollId } ?: return null
        val option = poll.votes.getOrNull(index) ?: return null
        if (poll.votes.none { voter in it }) option += voter
        return poll
    }
}

// Socket-service forms: a file travels as {"link","name","size"} JSON text in message, an image as its URL.

fun RoomChat.post(from: Peer, type: Int, message: String): ChatEntry {
    val now = System.currentTimeMillis()
    return when (type) {
        1 -> post(from, type, null, message, null, null, now)
        2 -> Json.parseToJsonElement(message).jsonObject.let { f ->
            fun s(key: String) = f[key]?.jsonPrimitive?.content
            post(from, type, null, s("link"), s("name"), s("size")?.toLongOrNull(), now)
        }
        else -> post(from, type, message, null, null, null, now)
    }
}

fun ChatEntry.wire() = ChatMessage(
    id = id, userId = from.id, displayName = from.name, messageType = type, time = timeMs / 1000,
    message = when (type) {
        1 -> link.orEmpty()
        2 -> buildJsonObject { put("link", link); put("name", file); put("size", size) }.toString()
        else -> text.orEmpty()
    },
)

fun PollEntry.wire() = Poll(
    poll_id = id, question = question, anonymous = anonymous, hide_votes = hideVotes, created_by = createdBy,
    options = options.mapIndexed { i, text ->
        PollOption(text, votes[i].size, if (anonymous) emptyList() else votes[i].map { PollVote(it.participant.userId, it.name) })
    },
)

// Room-node forms.

fun ChatEntry.json() = buildJsonObject {
    put("userId", from.id); put("displayName", from.name); put("type", type); put("time", timeMs)
    text?.let { put("message", it) }; link?.let { put("link", it) }; file?.let { put("name", it) }; size?.let { put("size", it) }
}

fun PollEntry.json() = buildJsonObject {
    put("id", id); put("question", question); put("anonymous", anonymous); put("hideVotes", hideVotes); put("createdBy", createdBy)
    putJsonArray("options") {
        options.forEachIndexed { i, text ->
            add(buildJsonObject {
                put("text", text); put("count", votes[i].size)
                put("votes", buildJsonArray {
                    if (!anonymous) votes[i].forEach { add(buildJsonObject { put("id", it.participant.userId); put("name", it.name) }) }
                })
            })
        }
    }
}

/**
 * Chat uploads: POST /v1/meetings/genPreSignedUploadUrl {roomUUID, filename} gives a signed putLocation
 * and a getLocation for a room's file; PUT stores the bytes there once, GET serves them.
 */
internal fun Application.uploadRoutes(backend: MeetingBackend) {
    val files = ConcurrentHashMap<String, Pair<ContentType, ByteArray>>()
    fun encode(name: String) = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
    fun key(path: Parameters) = "${path["room"]}/${path["id"]}/" + encode(path["name"]!!)
    fun signature(key: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(backend.sign("upload:$key"))
    routing {
        post("/v1/meetings/genPreSignedUploadUrl") {
            val body = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
            val room = body?.get("roomUUID")?.jsonPrimitive?.content?.let { backend.roomByUuid(it) }
            val name = body?.get("filename")?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            if (room == null || name == null) return@post call.respondText("no room or file name", status = HttpStatusCode.BadRequest)
            val key = room.uuid + "/" + MeetingBackend.randomId(12) + "/" + encode(name)
            val location = "${backend.baseUrl}/uploads/$key"
            call.respondText(buildJsonObject {
                put("success", true)
                put("data", buildJsonObject { put("putLocation", "$location?signature=${signature(key)}"); put("getLocation", location) })
            }.toString(), ContentType.Application.Json)
        }
        put("/uploads/{room}/{id}/{name}") {
            val key = key(call.parameters)
            if (call.request.queryParameters["signature"] != signature(key) || files.containsKey(key))
                return@put call.respondText("not a valid upload URL", status = HttpStatusCode.Forbidden)
            files[key] = call.request.contentType() to call.receive<ByteArray>()
            call.respondText("")
        }
        get("/uploads/{room}/{id}/{name}") {
            val key = key(call.parameters)
            val (type, bytes) = files[key] ?: return@get call.respondText("no such file", status = HttpStatusCode.NotFound)
            call.respondBytes(bytes, type)
        }
    }
}
