/*
 * Checks init, join and leave end to end with TestClient, including failures. These are a token
 * whose last two characters are changed, a backend stopped before init, and a backend stopped
 * between init and join. The shared joinAndLeave script runs on both the Hive and the room-node
 * paths. It ends by scanning the JVM's live threads for names the SDK would give its own threads.
 */
package io.evbenor.core

import io.evbenor.backend.MeetingBackend
import io.evbenor.backend.MeetingType
import io.evbenor.backend.Preset
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The init, join and leave jobs, through the SDK's public calls against the stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
class MeetingLifecycleTest {
    private val backend = MeetingBackend().start()

    @After
    fun stop() = backend.stop()

    @Test
    fun initWithV2TokenLoadsMetaAndPreset() {
        val room = backend.createRoom("Design review", useHive = true)
        val host = TestClient()

        // A v2 token needs no room name. The preset's WEBINAR type and host flag are what
        // meta.meetingType and the kick permission read back below.
        assertTrue(host.init(backend.issueToken(room, "Ann", Preset(host = true, meetingType = MeetingType.WEBINAR)), backend.baseUrlV2))

        // The listener's initCompleted event is checked separately from the init callback that
        // TestClient.init waits on.
        awaitMain("init event") { "initCompleted" in host.events }
        assertEquals(room.name, host.client.meta.roomName)
        assertEquals("Design review", host.client.meta.meetingTitle)
        assertEquals(DyteMeetingType.WEBINAR, host.client.meta.meetingType)
        assertEquals("Ann", host.client.localUser.name)
        assertTrue(host.client.localUser.permissions.host.canKickParticipant)
    }

    @Test
    fun initWithV1TokenAndRoomName() {
        val room = backend.createRoom("Standup")
        val guest = TestClient()

        // A v1 token is passed together with the room name and goes to the v1 base URL.
        assertTrue(guest.init(backend.issueToken(room, "Bob", v2 = false), backend.baseUrlV1, room.name))

        assertEquals(room.name, guest.client.meta.roomName)
        assertEquals("Bob", guest.client.localUser.name)
        // The default Preset grants no kick permission.
        assertFalse(guest.client.localUser.permissions.host.canKickParticipant)
    }

    @Test
    fun initFailsForATokenTheBackendRefuses() {
        val room = backend.createRoom("Standup")
        // Replacing the token's last two characters with xx makes the backend refuse it. init must
        // then report false through its callback and initFailed through the listener.
        val forged = backend.issueToken(room, "Eve").dropLast(2) + "xx"
        val client = TestClient()

        assertFalse(client.init(forged, backend.baseUrlV2))
        awaitMain("init failed event") { "initFailed" in client.events }
    }

    @Test
    fun initFailsWhenTheBackendIsUnreachable() {
        val room = backend.createRoom("Standup")
        val token = backend.issueToken(room, "Ann")
        // The token stays valid, but the backend can no longer be reached. init must still end
        // with false before awaitMain's timeout instead of hanging.
        backend.stop()

        assertFalse(TestClient().init(token, backend.baseUrlV2))
    }

    @Test
    fun joinFailsWhenTheBackendGoesAwayAfterInitOnTheHivePath() {
        val room = backend.createRoom("Standup", useHive = true)
        val ann = TestClient()
        assertTrue(ann.init(backend.issueToken(room, "Ann"), backend.baseUrlV2))
        backend.stop()

        // joinRoom is called without callbacks, so the failure is seen only as joinFailed on the
        // listener.
        ann.client.joinRoom()
        awaitMain("join failed") { "joinFailed" in ann.events }
        assertFalse(ann.client.localUser.getRoomJoined())
    }

    @Test
    fun joinAndLeaveOnTheHivePath() = joinAndLeave(useHive = true)

    @Test
    fun joinAndLeaveOnTheRoomNodePath() = joinAndLeave(useHive = false)

    private fun joinAndLeave(useHive: Boolean) {
        val room = backend.createRoom("Standup", useHive = useHive)
        val ann = joined(backend, room, "Ann")
        // joined has already waited for the join to complete, so no wait is needed here.
        assertTrue(ann.client.localUser.getRoomJoined())
        assertEquals(listOf("Ann"), ann.client.participants.joined.map { it.name })

        val bob = joined(backend, room, "Bob")
        awaitMain("Ann sees Bob") { "join:Bob" in ann.events }
        // Bob's join loads Ann, who was already present.
        assertTrue(bob.client.participants.joined.any { it.name == "Ann" })
        val cat = joined(backend, room, "Cat")
        // Each change of Cat's active list is stored sorted, so the comparisons below ignore
        // order.
        val catGrids = CopyOnWriteArrayList<List<String>>()
        cat.client.addParticipantEventsListener(object : DyteParticipantEventsListener {
            override fun onActiveParticipantsChanged(active: List<DyteJoinedMeetingParticipant>) {
                catGrids += active.map { it.name }.sorted()
            }
        })

        bob.client.leaveRoom()
        awaitMain("Bob left") { "left" in bob.events }
        awaitMain("Ann sees Bob leave") { "leave:Bob" in ann.events }
        if (useHive) {
            // Bob was selected for Cat's grid when Cat joined: the tile is dropped, then the grid
            // is chosen again from the others.
            awaitMain("Cat's grid chosen again") { catGrids.count { it == listOf("Ann", "Cat") } == 2 }
            // The active grid is left with the remaining two participants only.
            assertEquals(listOf("Ann", "Cat"), cat.client.participants.active.map { it.name }.sorted())
        }
        // getRoomJoined turns false once the leave has completed.
        assertFalse(bob.client.localUser.getRoomJoined())
        // Bob's client is released before the thread scan below.
        bob.client.release()
        // Compared unsorted, so Ann's list must keep Ann before Cat once Bob is removed.
        assertEquals(listOf("Ann", "Cat"), ann.client.participants.joined.map { it.name })
        // The SDK's serial scopes run on shared pool threads: clients and participants start no
        // thread of their own that would outlive them.
        val ownThreads = Thread.getAllStackTraces().keys.map { it.name }.filter {
            // Any live thread whose name matches these patterns fails the test. Ann and Cat are
            // still joined at this point, so the empty result covers live clients as well as Bob's
            // released one.
            it.startsWith("Dyte") || it.endsWith("Controller") || it.startsWith("StageSocketHandler") ||
                it == "SocketSerialScope" || it == "SSPluginsControllerScope"
        }
        assertEquals(emptyList<String>(), ownThreads)
    }
}
