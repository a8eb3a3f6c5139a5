// Stands in for the meeting backend's REST API (v1 and v2): participant details, presets, room
// data, ICE servers, recording and livestream, answered from the token and the room in memory.
package io.evbenor.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.IgnoreTrailingSlash
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal fun Application.restRoutes(backend: MeetingBackend) {
    install(IgnoreTrailingSlash)
    routing {
        // v2: room data. The token names the meeting.
        post("/v2/internals/rooms") {
            val p = call.participant(backend) ?: return@post
            call.json(buildJsonObject { put("success", true); put("data", roomData(backend, p.room, "useHive")) })
        }
        // v1: room data through GraphQL, with the fields the query asks for.
        post("/graphql") {
            val p = call.participant(backend) ?: return@post
            if (!call.namesRoomOf(p, "variables")) return@post
            val data = roomData(backend, p.room, "useHiveMedia")
            call.json(buildJsonObject { putJsonObject("data") { put("session", data) } })
        }
        get("/v2/internals/participant-details") {
            val p = call.participant(backend) ?: return@get
            call.json(buildJsonObject {
                put("success", true)
                putJsonObject("data") {
                    put("participant", participantJson(backend, p, v2 = true))
                    put("preset", presetV2(p.preset))
                }
            })
        }
        get("/auth/basicUserDetails") {
            val p = call.participant(backend, call.request.queryParameters["authToken"]) ?: return@get
            call.json(buildJsonObject { put("user", participantJson(backend, p, v2 = false)) })
        }
        post("/v1/userpreset") {
            val p = call.participant(backend) ?: return@post
            if (!call.namesRoomOf(p, null)) return@post
            call.json(buildJsonObject { putJsonObject("data") { put("preset", presetV1(p.preset)) } })
        }
        // ICE servers: a TURN entry whose credential is derived from the user, as TURN REST credentials are.
        get("/iceservers") {
            val p = call.participant(backend) ?: return@get
            val username = "${System.currentTimeMillis() / 1000 + 86400}:${p.userId}"
            call.json(buildJsonObject {
                putJsonArray("iceServers") {
                    add(buildJsonObject { put("url", "stun:127.0.0.1:3478") })
                    add(buildJsonObject {
                        put("url", "turn:127.0.0.1:3478?transport=udp")
                        put("username", username)
                        put("credential", Base64.getEncoder().encodeToString(backend.sign(username)))
                        put("credentialType", "password")
                    })
                }
            })
        }
        get("/v2/recordings/active-recording/{meetingId}") {
            val p = call.participant(backend) ?: return@get
            val id = p.room.recordingId.takeIf { call.parameters["meetingId"] == p.room.name }
                ?: return@get call.error(HttpStatusCode.NotFound, "no active recording")
            call.json(buildJsonObject { put("success", true); putJsonObject("data") { put("id", id) } })
        }
        get("/v1/organizations/{orgId}/rooms/{roomName}/active-recording") {
            val p = call.participant(backend) ?: return@get
            val id = p.room.recordingId.takeIf { call.parameters["roomName"] == p.room.name }
                ?: return@get call.error(HttpStatusCode.NotFound, "no active recording")
            call.json(buildJsonObject { putJsonObject("data") { putJsonObject("recording") { put("id", id) } } })
        }
        // The plugin catalogue: every plugin the backend was given (MeetingBackend.addPlugin).
        get("/v2/plugins/user") {
            call.participant(backend) ?: return@get
            call.json(buildJsonObject {
                put("success", true)
                putJsonObject("data") { putJsonArray("plugins") { backend.plugins.forEach { add(it) } } }
            })
        }
        // A plugin token for the caller, for a catalogue plugin in the caller's room.
        post("/v2/plugins/authorize/{pluginId}") {
            val p = call.participant(backend) ?: return@post
            if (!call.namesRoomOf(p, null)) return@post
            val id = call.parameters["pluginId"]!!
            if (!backend.inCatalogue(id)) return@post call.error(HttpStatusCode.NotFound, "no plugin $id")
            call.json(buildJsonObject { put("success", true); putJsonObject("data") { put("token", backend.pluginToken(p, id)) } })
        }
        // Recording: a participant whose preset may record (hosts) starts one in its room and stops
        // the active one by its id; the room's peers are told (RecordingStage.kt).
        post("/v2/recordings") {
            val p = call.participant(backend) ?: return@post
            val id = call.startRecording(backend, p, call.body()?.get("meeting_id")?.jsonPrimitive?.contentOrNull) ?: return@post
            call.json(buildJsonObject { put("success", true); putJsonObject("data") { put("id", id) } })
        }
        post("/v1/organizations/{orgId}/rooms/{roomName}/recording") {
            val p = call.participant(backend) ?: return@post
            val id = call.startRecording(backend, p, call.parameters["roomName"]) ?: return@post
            call.json(buildJsonObject { putJsonObject("data") { putJsonObject("recording") { put("id", id) } } })
        }
        put("/v2/recordings/{id}") { call.stopRecording(backend, "action") }
        put("/v1/organizations/{orgId}/rooms/{roomName}/recordings/{id}") { call.stopRecording(backend, "recordingAction") }
        // Livestream of the meeting the path names (the SDK sends no token with these calls).
        for (version in listOf("v1", "v2")) route("/$version/meetings/{meetingId}") {
            get("active-livestream") {
                val url = backend.room(call.parameters["meetingId"]!!)?.livestreamUrl
                    ?: return@get call.error(HttpStatusCode.NotFound, "no active livestream")
                call.json(buildJsonObject { put("success", true); putJsonObject("data") { put("playback_url", url) } })
            }
            post("livestreams") {
                val room = backend.room(call.parameters["meetingId"]!!) ?: return@post call.error(HttpStatusCode.NotFound, "no meeting")
                val url = synchronized(room) {
                    if (room.livestreamUrl != null) null
                    else "${backend.baseUrl}/livestreams/${UUID.randomUUID()}/index.m3u8".also { room.livestreamUrl = it }
                } ?: return@post call.error(HttpStatusCode.Conflict, "a livestream is already active")
                call.json(buildJsonObject { put("success", true); putJsonObject("data") { put("playback_url", url) } })
            }
            post("active-livestream/stop") {
                val room = backend.room(call.parameters["meetingId"]!!) ?: return@post call.error(HttpStatusCode.NotFound, "no meeting")
                synchronized(room) { room.livestreamUrl.also { room.livestreamUrl = null } }
                    ?: return@post call.error(HttpStatusCode.NotFound, "no active livestream")
                call.json(buildJsonObject { put("success", true); putJsonObject("data") { put("message", "livestream stopped") } })
            }
        }
        // The other plugin calls: added here with their jobs' issues.
    }
}

private fun roomData(backend: MeetingBackend, room: Room, hiveKey: String) = buildJsonObject {
    put("title", room.title)
    put("roomName", room.name)
    put("roomNodeLink", backend.roomNodeUrl)
    put(hiveKey, room.useHive)
}

private fun participantJson(backend: MeetingBackend, p: Participant, v2: Boolean) = buildJsonObject {
    put("id", p.userId)
    put("name", p.name)
    put(if (v2) "custom_participant_id" else "clientSpecificId", p.clientSpecificId)
    put(if (v2) "organization_id" else "organizationId", backend.organizationId)
}

/** The v2 preset: config, permissions and ui, every key the SDK requires. */
private fun presetV2(preset: Preset): JsonObject = buildJsonObject {
    val host = preset.host
    put("name", preset.name)
    putJsonObject("config") {
        put("view_type", preset.meetingType.name)
        putJsonObject("media") {
            putJsonObject("video") { put("quality", "720p"); put("frame_rate", 30) }
            putJsonObject("screenshare") { put("quality", "1080p"); put("frame_rate", 5) }
        }
        putJsonObject("max_video_streams") { put("mobile", 6); put("desktop", 9) }
        put("max_screenshare_count", 1)
    }
    putJsonObject("permissions") {
        put("accept_waiting_requests", host)
        put("disable_participant_audio", host)
        put("disable_participant_screensharing", host)
        put("disable_participant_video", host)
        put("kick_participant", host)
        put("pin_participant", host)
        put("can_record", host)
        put("waiting_room_type", if (preset.waits) "ON_PRIVILEGED_USER_ENTRY" else "SKIP")
        putJsonObject("plugins") { put("can_close", host); put("can_start", host) }
        putJsonObject("polls") { put("can_create", host); put("can_vote", true); put("can_view", true) }
        putJsonObject("media") {
            for (kind in listOf("video", "audio", "screenshare")) putJsonObject(kind) { put("can_produce", preset.canProduce) }
        }
        putJsonObject("chat") {
            putJsonObject("public") { put("can_send", true); put("text", true); put("files", true) }
            putJsonObject("private") { put("can_send", true); put("can_receive", true); put("text", true); put("files", true) }
        }
        put("hidden_participant", false)
        put("show_participant_list", true)
        put("can_edit_display_name", host)
        put("can_accept_production_requests", host && preset.meetingType != MeetingType.GROUP_CALL)
        put("can_livestream", host && preset.meetingType == MeetingType.LIVESTREAM)
    }
    putJsonObject("ui") {
        putJsonObject("design_tokens") {
            put("border_radius", "rounded")
            put("border_width", "thin")
            put("spacing_base", 4)
            put("theme", "dark")
            putJsonObject("colors") {
                putJsonObject("brand") { put("500", "#2160fd") }
                putJsonObject("background") { put("1000", "#080808") }
                put("danger", "#ff2d2d"); put("text", "#eeeeee"); put("text_on_brand", "#ffffff")
                put("success", "#62a504"); put("video_bg", "#191919"); put("warning", "#ffcd07")
            }
        }
    }
}

/** The v1 preset (UserPresetModel): permissions, grid theme and name. */
private fun presetV1(preset: Preset): JsonObject = buildJsonObject {
    val host = preset.host
    val allowed = preset.canProduce == "ALLOWED"
    putJsonObject("permissions") {
        put("view_type", preset.meetingType.name)
        put("waiting_room_type", if (preset.waits) "ON_PRIVILEGED_USER_ENTRY" else "SKIP")
        put("accept_waiting_requests", host)
        put("can_allow_participant_audio", host)
        put("can_allow_participant_video", host)
        put("kick_participant", host)
        put("pin_participant", host)
        put("can_record", host)
        putJsonObject("plugins") { put("can_close", host); put("can_start", host); put("can_edit_acl", host) }
        putJsonObject("polls") { put("can_create", host); put("can_vote", true); put("can_view", true) }
        putJsonObject("produce") {
            putJsonObject("video") { put("allow", allowed); put("quality", "720p"); put("frame_rate", 30) }
            put("audio", allowed)
        }
        putJsonObject("chat") { putJsonObject("public") { put("can_send", true); put("text", true); put("files", true) } }
        put("can_edit_display_name", host)
        put("hidden_participant", false)
    }
    putJsonObject("theme") { putJsonObject("grid") { putJsonObject("multi") { put("maxVideoCount", 6) } } }
    put("version", "0.5.0")
    put("preset_name", preset.name)
}

/** The token's holder, or null after answering 401: the token is missing or was not issued here. */
private suspend fun ApplicationCall.participant(
    backend: MeetingBackend,
    token: String? = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim(),
): Participant? {
    val p = backend.participant(token)
    if (p == null) error(HttpStatusCode.Unauthorized, if (token == null) "no auth token" else "auth token not issued by this backend")
    return p
}

/** Whether the body's roomName (under [key], if given) is the token's room; else answers 404. */
private suspend fun ApplicationCall.namesRoomOf(p: Participant, key: String?): Boolean {
    val body = runCatching { Json.parseToJsonElement(receiveText()).jsonObject }.getOrNull()
    val roomName = (if (key == null) body else body?.get(key) as? JsonObject)?.get("roomName")?.jsonPrimitive?.contentOrNull
    if (roomName == null || roomName == p.room.name) return true
    error(HttpStatusCode.NotFound, "no room $roomName for this token")
    return false
}

private suspend fun ApplicationCall.body(): JsonObject? = runCatching { Json.parseToJsonElement(receiveText()).jsonObject }.getOrNull()

/** Starts a recording in [p]'s room if [roomName] names it: the recording's id, or null after answering 403, 404 or 409. */
private suspend fun ApplicationCall.startRecording(backend: MeetingBackend, p: Participant, roomName: String?): String? {
    val room = p.room
    if (roomName != room.name) return null.also { error(HttpStatusCode.NotFound, "no meeting $roomName for this token") }
    if (!p.preset.host) return null.also { error(HttpStatusCode.Forbidden, "not allowed to record") }
    val id = UUID.randomUUID().toString()
    val started = synchronized(room) { (room.recordingId == null).also { if (it) { room.recordingId = id; backend.announceRecording(room, id) } } }
    return if (started) id else null.also { error(HttpStatusCode.Conflict, "a recording is already active") }
}

/** Stops the recording the path names if it is the caller's room's active one and the body's [actionKey] is "stop". */
private suspend fun ApplicationCall.stopRecording(backend: MeetingBackend, actionKey: String) {
    val p = participant(backend) ?: return
    val room = p.room
    val id = parameters["id"]!!
    val action = body()?.get(actionKey)?.jsonPrimitive?.contentOrNull
    when {
        !p.preset.host -> error(HttpStatusCode.Forbidden, "not allowed to record")
        action != "stop" -> error(HttpStatusCode.BadRequest, "unknown action $action")
        !synchronized(room) { (room.recordingId == id).also { if (it) { room.recordingId = null; backend.announceRecording(room, id) } } } ->
            error(HttpStatusCode.NotFound, "no active recording $id")
        else -> json(buildJsonObject { put("success", true); putJsonObject("data") { put("id", id) } })
    }
}

private suspend fun ApplicationCall.json(body: JsonObject, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

private suspend fun ApplicationCall.error(status: HttpStatusCode, message: String) =
    json(buildJsonObject { put("success", false); putJsonObject("error") { put("code", status.value); put("message", message) } }, status)
