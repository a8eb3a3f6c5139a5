/*
 * Runs the recording, livestream and webinar stage flows through the SDK's public calls against a
 * MeetingBackend that each test instance starts and stop() shuts down afterwards. Clients come
 * from joined(...), and the hear* helpers attach listeners that append short strings to the
 * client's events list. Each test then drives the flow and waits, through awaitMain, on those
 * strings or on SDK state. The hear* helper must be attached before the action it listens for, so
 * that the events of that action are recorded. Flows that run on both transport paths share one
 * private body and take a useHive flag, with one @Test for each value.
 */
package io.evbenor.core

import io.evbenor.backend.MeetingBackend
import io.evbenor.backend.MeetingType
import io.evbenor.backend.Preset
import io.evbenor.core.controllers.DyteLivestreamData
import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.controllers.LiveStreamState
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The recording, livestream and webinar stage jobs, through the SDK's public calls against the
 * stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingLivestreamStageTest {
    /**
     * The backend is started while the object is built, and JUnit builds a new instance for each
     * test method, so every test gets its own backend.
     */
    private val backend = MeetingBackend().start()

    @After
    fun stop() = backend.stop()

    /**
     * apply returns the same TestClient, which lets the helper chain straight after joined(...);
     * the strings it adds are the ones the tests wait on.
     */
    private fun TestClient.hearRecording() = apply {
        client.addRecordingEventsListener(object : DyteRecordingEventsListener {
            override fun onMeetingRecordingStarted() { events += "recordingStarted" }
            override fun onMeetingRecordingEnded() { events += "recordingEnded" }
        })
    }

    private fun TestClient.hearLiveStream() = apply {
        client.addLiveStreamEventsListener(object : DyteLiveStreamEventsListener {
            override fun onLiveStreamStarted() { events += "liveStarted" }
            override fun onLiveStreamEnded() { events += "liveEnded" }
            override fun onLiveStreamErrored() { events += "liveErrored" }
        })
    }

    private fun TestClient.hearStage() = apply {
        client.addStageEventsListener(object : DyteStageEventListener {
            override fun onPresentRequestReceived() { events += "stageGranted" }
            // The names are joined with commas, so "requests:Bob" means the list held exactly Bob,
            // and an empty list records "requests:".
            override fun onStageRequestsUpdated(accessRequests: List<DyteJoinedMeetingParticipant>) {
                events += "requests:" + accessRequests.joinToString(",") { it.name }
            }
        })
    }

    @Test
    fun hostRecordsOnTheHivePath() = hostRecords(useHive = true)

    @Test
    fun hostRecordsOnTheRoomNodePath() = hostRecords(useHive = false)

    /** A host starts a recording that a joined peer and a later joiner see, then stops it for both. */
    private fun hostRecords(useHive: Boolean) {
        // The same scenario runs once with useHive true and once with false, and only the room's
        // transport path differs between them.
        val room = backend.createRoom("Review", useHive = useHive)
        val host = joined(backend, room, "Ann", Preset(host = true)).hearRecording()
        val guest = joined(backend, room, "Bob").hearRecording()

        host.client.recording.start()
        awaitMain("host records") { host.client.recording.recordingState == DyteRecordingState.RECORDING }
        awaitMain("guest hears the start") { "recordingStarted" in guest.events }
        assertEquals(DyteRecordingState.RECORDING, guest.client.recording.recordingState)
        // Cat joins after the start and has no start event to hear, so the check reads the
        // recording state Cat has after joining.
        val late = joined(backend, room, "Cat").hearRecording()
        awaitMain("late joiner picks it up") { late.client.recording.recordingState == DyteRecordingState.RECORDING }

        host.client.recording.stop()
        for (c in listOf(host, guest, late)) awaitMain("recording ended") { "recordingEnded" in c.events }
        for (c in listOf(host, guest, late)) assertEquals(DyteRecordingState.IDLE, c.client.recording.recordingState)
        // Once the recording stops, the room itself must hold no recording id, not just the
        // clients.
        assertNull(room.recordingId)
    }

    @Test
    fun participantWithoutCanRecordIsRefused() {
        val room = backend.createRoom("Review")
        val guest = joined(backend, room, "Bob")
        // This is a precondition: a default Preset, with no host flag, must not carry
        // canTriggerRecording.
        assertTrue(!guest.client.localUser.permissions.host.canTriggerRecording)

        // start is called despite the missing permission, and the test expects nothing to change:
        // the state stays IDLE and the room gets no recording id.
        guest.client.recording.start()

        assertEquals(DyteRecordingState.IDLE, guest.client.recording.recordingState)
        assertNull(room.recordingId)
    }

    @Test
    fun hostStartsAndStopsALivestream() {
        val room = backend.createRoom("Launch", useHive = true)
        // The host preset uses meetingType LIVESTREAM, which is what puts liveStream controls on
        // this client.
        val host = joined(backend, room, "Ann", Preset(host = true, meetingType = MeetingType.LIVESTREAM)).hearLiveStream()

        // What toMap writes before streaming starts, with no URL yet, reads back.
        val notStarted = DyteLivestreamData(null, "Launch", LiveStreamState.NONE, 0)
        // The check is a round trip: fromMap(toMap(x)) must equal x for the case with a null URL,
        // state NONE and a count of 0.
        assertEquals(notStarted, DyteLivestreamData.fromMap(notStarted.toMap()))

        host.client.liveStream.start()
        awaitMain("livestream started") { "liveStarted" in host.events }
        assertEquals(LiveStreamState.STARTED, host.client.liveStream.state)
        // The URL the client reports must be the one the room holds at that moment.
        assertEquals(room.livestreamUrl, host.client.liveStream.liveStreamUrl)

        host.client.liveStream.stop()
        awaitMain("livestream ended") { "liveEnded" in host.events }
        assertEquals(LiveStreamState.STOPPED, host.client.liveStream.state)
        assertNull(room.livestreamUrl)
    }

    @Test
    fun livestreamStartThatFailsEndsErrored() {
        val room = backend.createRoom("Launch", useHive = true)
        val host = joined(backend, room, "Ann", Preset(host = true, meetingType = MeetingType.LIVESTREAM)).hearLiveStream()
        // The backend is stopped before start, so the start cannot reach it; the test expects the
        // liveErrored event and the ERRORED state.
        backend.stop()

        host.client.liveStream.start()
        awaitMain("livestream errored") { "liveErrored" in host.events }
        assertEquals(LiveStreamState.ERRORED, host.client.liveStream.state)
    }

    /**
     * A webinar host, a participant and a viewer (Cat); the participant has asked to join the stage
     * and the host sees it.
     */
    private fun webinarRequest(useHive: Boolean): Pair<TestClient, TestClient> {
        // Cat joins with no listener and the result is dropped; Cat only serves as the viewer that
        // later assertions count.
        val room = backend.createRoom("Webinar", useHive = useHive)
        val host = joined(backend, room, "Ann", Preset(host = true, meetingType = MeetingType.WEBINAR)).hearStage()
        val guest = joined(backend, room, "Bob", Preset(meetingType = MeetingType.WEBINAR)).hearStage()
        joined(backend, room, "Cat", Preset(meetingType = MeetingType.WEBINAR))
        // hearStage writes only "stageGranted" and "requests:" entries, so the "join:" entries
        // checked here reach the same events list by another route.
        awaitMain("host sees Bob and Cat") { "join:Bob" in host.events && "join:Cat" in host.events }

        guest.client.stage.requestAccess()
        awaitMain("host sees the request") { "requests:Bob" in host.events }
        assertEquals(StageStatus.REQUESTED_TO_JOIN_STAGE, guest.client.stage.stageStatus)
        // Only Bob asked for the stage, so Cat must not appear among the access requests.
        assertEquals(listOf("Bob"), host.client.stage.accessRequests.map { it.name })
        return host to guest
    }

    @Test
    fun webinarParticipantIsGrantedJoinsTheStageAndIsKickedOnTheHivePath() = grantJoinAndKick(useHive = true)

    @Test
    fun webinarParticipantIsGrantedJoinsTheStageAndIsKickedOnTheRoomNodePath() = grantJoinAndKick(useHive = false)

    /** The host lets Bob on stage and Bob presents; the host's stage shows Bob, Cat stays a viewer; the host kicks Bob. */
    private fun grantJoinAndKick(useHive: Boolean) {
        val (host, guest) = webinarRequest(useHive)
        // single() fails unless there is exactly one request; bob is the host's own view of that
        // participant, and its stageStatus is read again later.
        val bob = host.client.stage.accessRequests.single()

        host.client.stage.grantAccess(bob.id)
        awaitMain("Bob is granted") { "stageGranted" in guest.events }
        assertEquals(StageStatus.ACCEPTED_TO_JOIN_STAGE, guest.client.stage.stageStatus)
        // Granting access must also remove Bob from the host's request list.
        assertTrue(host.client.stage.accessRequests.isEmpty())

        // Before Bob joins, the host's stage lists Ann alone.
        awaitMain("only the host on stage") { host.client.stage.onStage.map { it.name } == listOf("Ann") }
        // A grant only moves Bob to ACCEPTED_TO_JOIN_STAGE; the join() call is what takes him to
        // ON_STAGE.
        guest.client.stage.join()
        awaitMain("Bob on stage") { guest.client.stage.stageStatus == StageStatus.ON_STAGE }
        // This reads the participant object the host obtained earlier, so it checks that the
        // host's own copy is updated and not just Bob's client.
        awaitMain("host sees Bob on stage") { bob.stageStatus == StageStatus.ON_STAGE }
        awaitMain("host's stage shows Bob") { "Bob" in host.client.stage.onStage.map { it.name } }
        // Cat never requested the stage, so Cat stays the only viewer while Bob is on it.
        assertEquals(listOf("Cat"), host.client.stage.viewers.map { it.name })

        host.client.stage.kick(bob.id)
        awaitMain("Bob is off stage") { guest.client.stage.stageStatus == StageStatus.OFF_STAGE }
        awaitMain("host's stage lacks Bob") { "Bob" !in host.client.stage.onStage.map { it.name } }
    }

    @Test
    fun webinarHostDeniesAStageRequestOnTheRoomNodePath() {
        val (host, guest) = webinarRequest(useHive = false)

        // The deny uses the id of the single pending request, which is Bob's from webinarRequest.
        host.client.stage.denyAccess(host.client.stage.accessRequests.single().id)
        awaitMain("Bob is rejected") { guest.client.stage.stageStatus == StageStatus.REJECTED_TO_JOIN_STAGE }
        awaitMain("request gone") { host.client.stage.accessRequests.isEmpty() }
    }
}
