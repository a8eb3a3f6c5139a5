package io.evbenor.core

import android.app.Activity
import android.os.Looper
import io.evbenor.backend.MeetingBackend
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A client as an app builds one, with listeners that record what they hear.
 */
internal class TestClient {
    val client: IDyteClient =
        DyteMeetingBuilder.build(Robolectric.buildActivity(Activity::class.java).setup().get())
    /**
     * Listeners append while awaitMain's conditions read it.
     */
    val events = CopyOnWriteArrayList<String>()

    init {
        client.addMeetingRoomEventsListener(object : DyteMeetingRoomEventsListener {
            override fun onMeetingInitCompleted() { events += "initCompleted" }
            override fun onMeetingInitFailed(exception: Exception) { events += "initFailed" }
            override fun onMeetingRoomJoinCompleted() { events += "joined" }
            override fun onMeetingRoomJoinFailed(exception: Exception) { events += "joinFailed" }
            override fun onMeetingRoomLeaveCompleted() { events += "left" }
        })
        client.addParticipantEventsListener(object : DyteParticipantEventsListener {
            override fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) {
                events += "join:" + participant.name
            }
            override fun onParticipantLeave(participant: DyteJoinedMeetingParticipant) {
                events += "leave:" + participant.name
            }
        })
    }

    /** Inits with a v2 token, or with a v1 token and [roomName]; true when the init succeeded. */
    fun init(token: String, baseUrl: String, roomName: String? = null): Boolean {
        // Stays null until one of the two callbacks runs.
        var result: Boolean? = null
        if (roomName == null) {
            client.init(DyteMeetingInfoV2(token, baseUrl = baseUrl), { result = true }, { result = false })
        } else {
            client.init(DyteMeetingInfo(token, roomName, baseUrl = baseUrl), { result = true }, { result = false })
        }
        awaitMain("init") { result != null }
        // awaitMain returns only once result is set and fails otherwise, so !! holds.
        return result!!
    }

    /** Joins, and waits until the whole join (the history loads among it) has run, as an app's callback tells. */
    fun join() {
        var done = false
        // Success and failure both end the callback wait; on failure the checks below time out.
        client.joinRoom({ done = true }, { done = true })
        // The callback, the "joined" event and the local user's own id among the joined must all
        // be there.
        awaitMain("join") { done && "joined" in events && client.participants.joined.any { it.id == client.localUser.id } }
    }
}

/** Joins a client for [name] with a token of [backend] for [room]. */
internal fun joined(backend: MeetingBackend, room: io.evbenor.backend.Room, name: String,
                    preset: io.evbenor.backend.Preset = io.evbenor.backend.Preset()) =
    TestClient().apply {
        assertEquals(true, init(backend.issueToken(room, name, preset), backend.baseUrlV2))
        join()
    }

/**
 * Runs the main looper, where the SDK delivers its callbacks, until [condition] holds.
 */
internal fun awaitMain(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The default timeout of 20_000 ms is 20 seconds.
    val end = System.currentTimeMillis() + timeoutMs
    // Checked before idling, so a condition already true returns at once.
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        // Runs the queued main-looper callbacks, then sleeps to give the SDK's background work
        // time.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
