/*
 * Tests host actions and the waiting room with three clients in one backend room. The assertions
 * rest on what the clients hear through their listeners, not on what the acting client believes.
 * listen() attaches extra recorders that write into the events list a TestClient already fills
 * with join: and leave: entries. Each test can then wait, via awaitMain, on strings such as
 * pinned:Bob or audio:Cat:false. The microphone permission is granted to the Robolectric
 * application before any client is built in the audio tests.
 */
package io.evbenor.core

import android.Manifest
import io.evbenor.backend.MeetingBackend
import io.evbenor.backend.Preset
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.WaitListStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Host controls (kick, mute, pin) and the waiting room, through the SDK's public calls.
 */
@RunWith(RobolectricTestRunner::class)
class HostControlsTest {
    private val backend = MeetingBackend().start()

    @After
    fun stop() = backend.stop()

    /** Records pins, audio updates, removal and waiting-room events as "what:name". */
    private fun TestClient.listen() = apply {
        // Adds to the join and leave recorder TestClient installs. Every write goes to the same
        // events list, so checks can mix join: and pinned: entries.
        client.addParticipantEventsListener(object : DyteParticipantEventsListener {
            override fun onParticipantPinned(participant: DyteJoinedMeetingParticipant) { events += "pinned:" + participant.name }
            override fun onParticipantUnpinned(participant: DyteJoinedMeetingParticipant) { events += "unpinned:" + participant.name }
            // The speaker: and noSpeaker entries are only awaited by
            // activeSpeakerOnTheRoomNodePath.
            override fun onActiveSpeakerChanged(participant: DyteJoinedMeetingParticipant) { events += "speaker:" + participant.name }
            override fun onNoActiveSpeaker() { events += "noSpeaker" }
            // The record keeps the participant's name along with the flag, since disableAllAudio
            // produces one update per muted peer.
            override fun onAudioUpdate(audioEnabled: Boolean, participant: DyteMeetingParticipant) {
                events += "audio:${participant.name}:$audioEnabled"
            }
        })
        client.addSelfEventsListener(object : DyteSelfEventsListener {
            // Written only when this client itself is removed. hostControls waits for it only when
            // useHive is false.
            override fun onRemovedFromMeeting() { events += "removed" }
        })
        client.addWaitlistEventsListener(object : DyteWaitlistEventsListener {
            override fun onWaitListParticipantJoined(participant: DyteWaitlistedParticipant) { events += "waiting:" + participant.name }
        })
    }

    /**
     * Looks a participant up by display name in this client's joined list. first throws
     * NoSuchElementException when the name is absent, which fails the test at once instead of
     * waiting.
     */
    private fun TestClient.peer(name: String) = client.participants.joined.first { it.name == name }

    @Test
    fun hostKicksMutesAndPinsOnTheRoomNodePath() = hostControls(useHive = false)

    /** On the Hive path nothing in the SDK listens for being kicked or force-muted: the others see it. */
    @Test
    fun hostKicksMutesAndPinsOnTheHivePath() = hostControls(useHive = true)

    private fun hostControls(useHive: Boolean) {
        // Granted before any client is built or joined.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val room = backend.createRoom("Class", useHive = useHive)
        val ann = joined(backend, room, "Ann", Preset(host = true)).listen()
        val bob = joined(backend, room, "Bob").listen()
        val cat = joined(backend, room, "Cat").listen()
        // Cat joins last, so once Ann and Bob have both seen join:Cat, every client knows every
        // other.
        awaitMain("all see each other") { "join:Cat" in ann.events && "join:Cat" in bob.events }

        // Ann pins through her own view of Bob. Cat learns of it from the server, and Bob's record
        // shows that the pinned peer hears it too.
        ann.peer("Bob").pin()
        awaitMain("Cat sees Bob pinned") { "pinned:Bob" in cat.events && "pinned:Bob" in bob.events }
        // pinned holds one participant or null.
        assertEquals("Bob", cat.client.participants.pinned?.name)
        ann.peer("Bob").unpin()
        awaitMain("Cat sees Bob unpinned") { "unpinned:Bob" in cat.events }

        // Mutes one peer. Cat, a bystander, must see audio false for Bob.
        ann.peer("Bob").disableAudio()
        awaitMain("Cat hears Bob muted") { "audio:Bob:false" in cat.events }
        // Mutes every other participant. This is checked through Bob hearing Cat muted, since Bob
        // was already muted.
        ann.client.participants.disableAllAudio()
        awaitMain("Bob hears Cat muted") { "audio:Cat:false" in bob.events }

        // Cat and Ann must both see the leave, so the kick has to take effect at the server, not
        // only in Ann's list.
        ann.peer("Bob").kick()
        awaitMain("Cat sees Bob leave") { "leave:Bob" in cat.events && "leave:Bob" in ann.events }
        if (!useHive) awaitMain("Bob is told") { "removed" in bob.events }
        // Sorted, so the order of Cat's list is not part of the check.
        assertEquals(listOf("Ann", "Cat"), cat.client.participants.joined.map { it.name }.sorted())
    }

    /** The room node names the peer that unmuted last as the active speaker (the Hive path has no speaker feed). */
    @Test
    fun activeSpeakerOnTheRoomNodePath() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val room = backend.createRoom("Class")
        val ann = joined(backend, room, "Ann").listen()
        val bob = joined(backend, room, "Bob")
        awaitMain("Ann sees Bob") { "join:Bob" in ann.events }

        // Bob mutes first, and this waits for it to settle. The unmute that follows is then a
        // fresh change the room node reports as Bob speaking.
        bob.client.localUser.disableAudio()
        awaitMain("Bob is muted") { !bob.client.localUser.audioEnabled }
        bob.client.localUser.enableAudio()
        awaitMain("Ann hears Bob speak") { "speaker:Bob" in ann.events }
        assertEquals("Bob", ann.client.participants.activeSpeaker?.name)
        bob.client.localUser.disableAudio()
        awaitMain("Ann hears no one speak") { "noSpeaker" in ann.events }
        // activeSpeaker returns to null once the only speaker has muted.
        assertEquals(null, ann.client.participants.activeSpeaker)
    }

    @Test
    fun aParticipantWithoutHostPermissionIsRefused() {
        val room = backend.createRoom("Class")
        val ann = joined(backend, room, "Ann", Preset(host = true))
        val bob = joined(backend, room, "Bob")
        val annSeenByBob = bob.peer("Ann")

        assertThrows(UnsupportedOperationException::class.java) {
            // The host controller reached through Bob's view of Ann must refuse, because Bob's
            // preset is not host. runBlocking brings the exception onto the test thread for
            // assertThrows.
            runBlocking { annSeenByBob.controllerContainer.hostController.kick(annSeenByBob.id) }
        }
        // Ann still lists both participants, so the refused kick changed nothing at the server.
        assertEquals(listOf("Ann", "Bob"), ann.client.participants.joined.map { it.name })
    }

    /** The waiting room lives on the room node: on the Hive path the SDK joins at once and never waits. */
    @Test
    fun waitingRoomAcceptsOneAndRejectsAnother() {
        val room = backend.createRoom("Class")
        val ann = joined(backend, room, "Ann", Preset(host = true)).listen()
        // Bob and Cat are built by hand rather than with joined, because joined waits for a
        // completed join, which a waiting-room preset only reaches once accepted.
        val (bob, cat) = listOf("Bob", "Cat").map { name ->
            TestClient().apply {
                assertEquals(true, init(backend.issueToken(room, name, Preset(waitingRoom = true)), backend.baseUrlV2))
                client.joinRoom()
            }
        }
        // Waits on both sides: each guest's own WAITING status and Ann's waiting: events for both
        // of them.
        awaitMain("both wait") {
            listOf(bob, cat).all { it.client.localUser.waitListStatus == WaitListStatus.WAITING } &&
                "waiting:Bob" in ann.events && "waiting:Cat" in ann.events
        }
        // Waiting guests do not appear in joined.
        assertEquals(listOf("Ann"), ann.client.participants.joined.map { it.name })

        // Accepting lets Bob finish his join, which shows up as his own joined event and as Ann's
        // join:Bob.
        ann.client.participants.waitlisted.first { it.name == "Bob" }.accept()
        awaitMain("Bob enters") { "joined" in bob.events && "join:Bob" in ann.events }
        ann.client.participants.waitlisted.first { it.name == "Cat" }.reject()
        // Rejection reaches Cat as REJECTED, and Cat's getRoomJoined stays false.
        awaitMain("Cat is told") { cat.client.localUser.waitListStatus == WaitListStatus.REJECTED }

        assertEquals(WaitListStatus.ACCEPTED, bob.client.localUser.waitListStatus)
        assertFalse(cat.client.localUser.getRoomJoined())
        // Only the accepted guest is added to Ann's list.
        assertEquals(listOf("Ann", "Bob"), ann.client.participants.joined.map { it.name })
    }
}
