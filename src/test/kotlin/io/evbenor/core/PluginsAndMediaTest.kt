/*
 * Covers activating and deactivating plugins, messages between plugin pages, another participant's
 * screen share, and the local user's own microphone and camera, each on both server paths where a
 * test takes useHive. Camera and microphone permissions are granted before every test. Plugin
 * pages are driven through Robolectric's WebView shadow: post calls the JavaScript bridge object
 * the SDK registered, as a page script would, and lastScript reads what the SDK evaluated back in
 * the page. Rendering is checked by counting the sinks on a track and by whether the view's
 * SurfaceViewRenderer is still initialized after the share or the participant goes away.
 */
package io.evbenor.core

import android.Manifest
import io.evbenor.backend.MeetingBackend
import io.evbenor.backend.Preset
import io.evbenor.backend.startScreenShare
import io.evbenor.backend.stopScreenShare
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.plugins.socketservice.PluginsSocketEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.SurfaceViewRenderer

/**
 * Plugins (a host activates and deactivates one, every participant hears it) and the local user's
 * own microphone and camera, through the public calls on both paths.
 */
@RunWith(RobolectricTestRunner::class)
class PluginsAndMediaTest {
    private val backend = MeetingBackend().start()

    /**
     * Runs before each test and ahead of any join, so every client starts with camera and
     * microphone allowed.
     */
    @Before
    fun grantCameraAndMicrophone() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    @After
    fun stop() = backend.stop()

    @Test
    fun pluginOnTheHivePath() = activateAndDeactivate(useHive = true)

    @Test
    fun pluginOnTheRoomNodePath() = activateAndDeactivate(useHive = false)

    private fun activateAndDeactivate(useHive: Boolean) {
        // Registered before the room and the clients exist. plugins.all then holds exactly this
        // one plugin, as the single() calls below require.
        backend.addPlugin("whiteboard", "Whiteboard", backend.baseUrl + "/plugins/whiteboard/")
        val room = backend.createRoom("Standup", useHive = useHive)
        val clients = listOf(joined(backend, room, "Ann", Preset(host = true)), joined(backend, room, "Bob"))
        // Each listener writes into its own client's events, so the waits below check each client
        // separately.
        for (c in clients) c.client.addPluginEventsListener(object : DytePluginEventsListener {
            override fun onPluginActivated(plugin: DytePlugin) { c.events += "activated:" + plugin.id }
            override fun onPluginDeactivated(plugin: DytePlugin) { c.events += "deactivated:" + plugin.id }
        })
        val (ann, bob) = clients

        // Bob, without the host preset, must get an exception straight from activate.
        assertThrows(UnsupportedOperationException::class.java) { bob.client.plugins.all.single().activate() }
        val plugin = ann.client.plugins.all.single()
        plugin.activate()
        // Ann's activation reaches both clients, Ann included.
        for (c in clients) awaitMain("activated") { "activated:whiteboard" in c.events }
        for (c in clients) assertEquals(listOf("whiteboard"), c.client.plugins.active.map { it.id })

        plugin.deactivate()
        for (c in clients) awaitMain("deactivated") { "deactivated:whiteboard" in c.events }
        // active is empty on every client after deactivate.
        for (c in clients) assertEquals(emptyList<DytePlugin>(), c.client.plugins.active)
    }

    /** A plugin page posts [message] to the SDK, as the script injected into its web view does. */
    private fun DytePlugin.post(message: String) {
        // WebViewInterface is the name under which the SDK added its bridge object to the plugin's
        // WebView. The shadow hands back that object.
        val bridge = shadowOf(getPluginView()).getJavascriptInterface("WebViewInterface")
        // getJavascriptInterface returns Object, so postMessage is called by reflection.
        // isAccessible allows invoking it even when the bridge class is not public.
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
    }

    /** The last script the SDK evaluated in the plugin's page: how it answers the page. */
    private val DytePlugin.lastScript get() = shadowOf(getPluginView()).lastEvaluatedJavascript.orEmpty()

    /**
     * Plugin pages talk through the SDK: on the Hive path a custom event reaches the other page and a
     * stored key reads back; on the room-node path the peers are answered.
     */
    @Test
    fun pluginPagesExchangeMessages() {
        backend.addPlugin("notes", "Notes", backend.baseUrl + "/plugins/notes/")
        val hive = backend.createRoom("Standup", useHive = true)
        val (ann, bob) = listOf(joined(backend, hive, "Ann", Preset(host = true)), joined(backend, hive, "Bob"))
        ann.client.plugins.all.single().activate()
        awaitMain("Bob's notes open") { bob.client.plugins.active.isNotEmpty() && ann.client.plugins.active.isNotEmpty() }
        val (annNotes, bobNotes) = listOf(ann, bob).map { it.client.plugins.active.single() }

        // type is the numeric id of the enum entry, interpolated into the JSON. uuid tags the
        // request so its answer can be recognised in lastScript.
        annNotes.post("""{"type":${PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id},"uuid":"u-1","payload":{"note":"agenda"}}""")
        // On the Hive path, a room-wide custom event from Ann's page appears in the script
        // evaluated in Bob's page, with its payload intact.
        awaitMain("Bob's page gets the event") { "\"note\":\"agenda\"" in bobNotes.lastScript }
        // Inserts key k1 into the store named board. The answer is recognised by u-2 in Ann's
        // page.
        annNotes.post("""{"type":${PluginsSocketEvent.STORE_INSERT_KEYS.id},"uuid":"u-2","payload":{"store":"board","insertKeys":[{"key":"k1","payload":{"text":"budget"}}]}}""")
        awaitMain("the insert is answered") { "u-2" in annNotes.lastScript }
        annNotes.post("""{"type":${PluginsSocketEvent.STORE_GET_KEYS.id},"uuid":"u-3","payload":{"store":"board","getKeys":[{"key":"k1"}]}}""")
        awaitMain("the key reads back") { "u-3" in annNotes.lastScript }
        // lastScript is passed as the assertion message, so a failure shows what the page actually
        // received.
        assertTrue(annNotes.lastScript, "\"key\":\"k1\",\"payload\":{\"text\":\"budget\"}" in annNotes.lastScript)

        // A second room, on the room-node path, uses the same registered notes plugin.
        val node = backend.createRoom("Standup", useHive = false)
        val cat = joined(backend, node, "Cat", Preset(host = true))
        joined(backend, node, "Dan")
        cat.client.plugins.all.single().activate()
        awaitMain("Cat's notes open") { cat.client.plugins.active.isNotEmpty() }
        val catNotes = cat.client.plugins.active.single()
        // Here type is a plain string rather than an enum id. The answer is recognised by
        // websocket/get-joined-peers and must list Dan.
        catNotes.post("""{"type":"getJoinedPeers","payload":{}}""")
        awaitMain("the peers are answered") { "websocket/get-joined-peers" in catNotes.lastScript }
        assertTrue(catNotes.lastScript, "\"name\":\"Dan\"" in catNotes.lastScript)
    }

    @Test
    fun screenShareOnTheHivePath() = othersScreenShare(useHive = true)

    @Test
    fun screenShareOnTheRoomNodePath() = othersScreenShare(useHive = false)

    /**
     * The !! fails at once when the view has no renderer under this id.
     */
    private val VideoView.renderer get() = findViewById<SurfaceViewRenderer>(R.id.video_renderer)!!

    /**
     * Bob shares his screen from another client (the backend starts it); Ann sees, renders and stops
     * rendering it, then sees it end, which releases its view, as her leaving releases the next one.
     */
    private fun othersScreenShare(useHive: Boolean) {
        val room = backend.createRoom("Demo", useHive = useHive)
        val ann = joined(backend, room, "Ann")
        val bob = joined(backend, room, "Bob")
        ann.client.addParticipantEventsListener(object : DyteParticipantEventsListener {
            override fun onScreenShareStarted(participant: DyteScreenShareMeetingParticipant) { ann.events += "shareStarted:" + participant.name }
            override fun onScreenShareEnded(participant: DyteScreenShareMeetingParticipant) { ann.events += "shareEnded:" + participant.name }
        })
        awaitMain("Ann sees Bob") { "join:Bob" in ann.events }

        // The backend starts the share for Bob's peer id; Bob's client takes no part in it.
        backend.startScreenShare(room, bob.client.localUser.id)
        awaitMain("Ann sees Bob's share") { "shareStarted:Bob" in ann.events }
        val share = ann.client.participants.screenshares.single()
        assertEquals("Bob", share.name)
        val view = share.controllerContainer.participantController.getScreenShareView(share)
        view.renderVideo()
        // renderVideo adds one sink to the share track and stopVideoRender removes it. Rendering
        // again leaves one sink attached when the share ends.
        assertEquals(1, share.screenShareTrack!!.sinks.size)
        view.stopVideoRender()
        assertEquals(0, share.screenShareTrack!!.sinks.size)
        view.renderVideo()

        backend.stopScreenShare(room, bob.client.localUser.id)
        awaitMain("Ann sees the share end") { "shareEnded:Bob" in ann.events }
        assertEquals(emptyList<DyteScreenShareMeetingParticipant>(), ann.client.participants.screenshares)
        // The end of the share releases the view that was still rendering, so its renderer is no
        // longer initialized.
        assertFalse(view.renderer.initialized)

        backend.startScreenShare(room, bob.client.localUser.id)
        awaitMain("Ann sees Bob's share again") { ann.client.participants.screenshares.isNotEmpty() }
        // A second share yields a new view, which only Ann's own leave releases.
        val again = ann.client.participants.screenshares.single().let { it.controllerContainer.participantController.getScreenShareView(it) }
        ann.client.leaveRoom()
        awaitMain("Ann left") { "left" in ann.events }
        assertFalse(again.renderer.initialized)
    }

    @Test
    fun ownAudioAndVideoOnTheHivePath() = toggleOwnMedia(useHive = true)

    @Test
    fun ownAudioAndVideoOnTheRoomNodePath() = toggleOwnMedia(useHive = false)

    private fun toggleOwnMedia(useHive: Boolean) {
        val room = backend.createRoom("Standup", useHive = useHive)
        val ann = joined(backend, room, "Ann")
        val bob = joined(backend, room, "Bob")
        // The listeners are added after both joins, so only the toggles below are recorded.
        ann.client.addSelfEventsListener(object : DyteSelfEventsListener {
            override fun onAudioUpdate(audioEnabled: Boolean) { ann.events += "audio $audioEnabled" }
            override fun onVideoUpdate(videoEnabled: Boolean) { ann.events += "video $videoEnabled" }
        })
        bob.client.addParticipantEventsListener(object : DyteParticipantEventsListener {
            override fun onAudioUpdate(audioEnabled: Boolean, participant: DyteMeetingParticipant) {
                bob.events += "${participant.name} audio $audioEnabled ${participant.audioEnabled}"
            }
            override fun onVideoUpdate(videoEnabled: Boolean, participant: DyteMeetingParticipant) {
                bob.events += "${participant.name} video $videoEnabled ${participant.videoEnabled}"
            }
        })
        val self = ann.client.localUser
        // Bob must first see both of Ann's flags on, so every toggle starts from a known state.
        awaitMain("Bob gets Ann's microphone and camera") {
            bob.client.participants.joined.any { it.name == "Ann" && it.audioEnabled && it.videoEnabled }
        }

        // Each pair is a method reference and the text it should produce. For example,
        // disableAudio must give "audio false" at Ann and "Ann audio false false" at Bob. The last
        // word there is participant.audioEnabled, which must agree with the flag passed in.
        for ((toggle, state) in listOf(
            self::disableAudio to "audio false", self::enableAudio to "audio true",
            self::disableVideo to "video false", self::enableVideo to "video true",
        )) {
            // Cleared on each round, so a string left from an earlier round cannot satisfy the
            // waits.
            ann.events.clear()
            bob.events.clear()
            toggle()
            awaitMain("Ann hears $state") { state in ann.events }
            awaitMain("Bob sees Ann's $state") { "Ann $state ${state.endsWith("true")}" in bob.events }
        }
        // After the four toggles, audio and video are both back on.
        assertEquals(true to true, self.audioEnabled to self.videoEnabled)
        self.getSelfPreview().renderVideo()
        // Rendering the self preview attaches exactly one sink to Ann's own video track.
        assertEquals(1, self.videoTrack!!.sinks.size)

        // Bob renders Ann, who turns her video off and leaves: Bob's view of her is released.
        val annAtBob = bob.client.participants.joined.single { it.name == "Ann" }
        // Bob's view of Ann is rendered, making it the only sink on Bob's copy of her video track.
        val view = annAtBob.getVideoView()!!.apply { renderVideo() }
        // Kept in a local so the sink count can still be read after Ann has left.
        val track = annAtBob.videoTrack!!
        assertEquals(1, track.sinks.size)
        self.disableVideo()
        awaitMain("Bob sees Ann's video off") { !annAtBob.videoEnabled }
        ann.client.leaveRoom()
        awaitMain("Bob sees Ann leave") { "leave:Ann" in bob.events }
        // Once Bob sees Ann leave, the sink is detached and the renderer is released.
        assertEquals(0, track.sinks.size)
        assertFalse(view.renderer.initialized)
    }
}
