// Stands in for the meeting backend's recording announcements and webinar stage. A recording that
// the REST API starts or stops (Rest.kt) is announced as a recorder peer joining or leaving on the
// room node and as recording broadcasts on the socket service; stage requests, grants and
// presenting go between participants and hosts as room-node messages and "websocket/..." pushes;
// in a webinar the peers on stage are the ones selected for the grids.
package io.evbenor.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import media.edge.RecordingStartedBroadcastResponse
import media.edge.RecordingStoppedBroadcastResponse
import media.edge.SelectedPeersResponse

/** A peer's place in a webinar: off stage, asking to join it, let on by a host, or presenting. */
internal enum class Stage { OFF, REQUESTED, ACCEPTED, ON }

private fun recorderId(recordingId: String) = "recorder-$recordingId"

/** The active recording's recorder as a room-node peer, flagged so that clients keep it out of their lists. */
internal fun recorderPeers(room: Room) = buildJsonArray {
    room.recordingId?.let { id ->
        add(buildJsonObject {
            put("id", recorderId(id)); put("userId", id); put("name", "Recorder")
            putJsonObject("flags") { put("recorder", true) }
        })
    }
}

/** Tells [room]'s joined peers that recording [recordingId] started (it is the room's active one) or stopped. */
internal fun MeetingBackend.announceRecording(room: Room, recordingId: String) {
    val started = room.recordingId == recordingId
    val peers = room.joinedPeers()
    roomNode?.let { node ->
        val (type, body) = if (started) "websocket/peer-joined" to recorderPeers(room)[0] as JsonObject
            else "websocket/peer-closed" to buildJsonObject { put("id", recorderId(recordingId)) }
        peers.forEach { node.push(it, type, body) }
    }
    sockets?.let { service ->
        val id = recorderId(recordingId)
        val (event, body) = if (started) RECORDING_STARTED_BROADCAST to RecordingStartedBroadcastResponse(id).encode()
            else RECORDING_STOPPED_BROADCAST to RecordingStoppedBroadcastResponse(id).encode()
        peers.forEach { service.push(it, event, body) }
    }
}

private const val RECORDING_STARTED_BROADCAST = 0x01000000 or 0x1F
private const val RECORDING_STOPPED_BROADCAST = 0x01000000 or 0x20

private const val SELECTED_PEER = 0x01000000 or 0x12

private val Peer.inWebinar get() = participant.preset.meetingType == MeetingType.WEBINAR

/**
 * The joined peers that [peer]'s grid may show: in a webinar only those on stage (whose preset lets
 * them produce, and granted peers that present), in other meetings everyone.
 */
internal fun selectable(room: Room, peer: Peer) = room.joinedPeers().filter {
    !peer.inWebinar || it.participant.preset.canProduce == "ALLOWED" || it.stage == Stage.ON
}

/** Sends each webinar peer of [room], on its own path, the peers on stage: itself among them while it is. */
internal fun MeetingBackend.sendStageSelection(room: Room) = room.joinedPeers().filter { it.inWebinar }.forEach { to ->
    val ids = selectable(room, to).map { it.id }
    if (to.viaHive) sockets?.push(to, SELECTED_PEER, SelectedPeersResponse(audio_peers = ids).encode())
    else roomNode?.push(to, "websocket/selected-peers", buildJsonObject {
        putJsonArray("peerIds") { ids.forEach { add(JsonPrimitive(it)) } }; putJsonArray("compulsoryPeers") {}
    })
}

/** Room-node webinar stage message types. */
internal val ROOM_NODE_STAGE = setOf(
    "requestToJoinStage", "withdrawRequestToJoinStage", "acceptAllRequestToJoinStage", "rejectRequestToJoinStage",
    "startPresenting", "stopPresenting", "removePeerFromStage",
)

/**
 * One room-node stage message from [from]: the pushes it causes, and its ack. A participant that
 * may only request production asks; a host grants ([payload] an array of {id}), rejects or removes
 * ({id}); a granted peer, or one whose preset allows production, presents.
 */
internal fun RoomNode.stage(from: Peer, room: Room, type: String, payload: JsonElement?): JsonObject {
    val host = from.participant.preset.host
    val ids = (payload as? JsonArray ?: listOf(payload)).map { ((it as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull }
    val targets = ids.filterNotNull().mapNotNull { room.peers[it] }.filter { it.joined }
    /** Moves [peer] to [stage], pushes [self] to it and [others] ({id}) to the others (only hosts if [hostsOnly]). */
    fun move(peer: Peer, stage: Stage, self: String?, others: String, hostsOnly: Boolean = false, body: JsonObject? = null) {
        peer.stage = stage
        if (self != null) push(peer, self, JsonObject(emptyMap()))
        room.others(peer.id).filter { !hostsOnly || it.participant.preset.host }
            .forEach { push(it, others, body ?: buildJsonObject { put("id", peer.id) }) }
    }
    val done = when (type) {
        "requestToJoinStage" -> (from.stage == Stage.OFF && from.participant.preset.canProduce == "CAN_REQUEST").also {
            if (it) move(from, Stage.REQUESTED, null, "websocket/request-to-join-stage-peer-added", true, buildJsonObject {
                put("id", from.id); put("name", from.name)
                put("requestToJoinType", (payload as? JsonPrimitive)?.contentOrNull ?: "REQUEST_TO_PRESENT")
            })
        }
        "withdrawRequestToJoinStage" -> (from.stage == Stage.REQUESTED).also {
            if (it) move(from, Stage.OFF, null, "websocket/request-to-join-stage-peer-withdrawn", true)
        }
        "acceptAllRequestToJoinStage" -> host.also {
            if (it) targets.filter { p -> p.stage == Stage.REQUESTED }
                .forEach { p -> move(p, Stage.ACCEPTED, "websocket/request-to-join-stage-accepted", "websocket/peer-added-to-stage") }
        }
        "rejectRequestToJoinStage" -> host.also {
            if (it) targets.filter { p -> p.stage == Stage.REQUESTED }
                .forEach { p -> move(p, Stage.OFF, "websocket/request-to-join-stage-rejected", "websocket/peer-rejected-to-join-stage") }
        }
        "removePeerFromStage" -> host.also {
            if (it) targets.filter { p -> p.stage == Stage.ON || p.stage == Stage.ACCEPTED }
                .forEach { p -> move(p, Stage.OFF, "websocket/removed-from-stage", "websocket/peer-removed-from-stage") }
        }
        // A peer whose preset allows production is on stage from its join, with its media; a granted
        // peer is told to start producing.
        "startPresenting" -> when {
            from.participant.preset.canProduce == "ALLOWED" -> { from.stage = Stage.ON; true }
            from.stage == Stage.ACCEPTED -> { move(from, Stage.ON, "websocket/started-presenting", "websocket/peer-started-presenting"); true }
            else -> false
        }
        else -> (from.stage == Stage.ON).also { if (it) move(from, Stage.OFF, null, "websocket/peer-stopped-presenting") }
    }
    if (done && type in setOf("startPresenting", "stopPresenting", "removePeerFromStage")) backend.sendStageSelection(room)
    return if (done) RoomNode.message(type, JsonObject(emptyMap()))
        else RoomNode.message(RoomNode.ERROR, buildJsonObject { put("error", "$type ${ids.filterNotNull()} refused") })
}
