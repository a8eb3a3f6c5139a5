package io.evbenor.core

import android.Manifest
import io.evbenor.backend.MeetingBackend
import io.evbenor.backend.Preset
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plugins (a host activates and deactivates one, every participant hears it) and the local user's
 * own microphone and camera, through the public calls on both paths.
 */
@RunWith(RobolectricTestRunner::class)
class PluginsAndMediaTest {
    private val backend = MeetingBackend().start()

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
        backend.addPlugin("whiteboard", "Whiteboard", backend.baseUrl + "/plugins/whiteboard/")
        val room = backend.createRoom("Standup", useHive = useHive)
        val clients = listOf(joined(backend, room, "Ann", Preset(host = true)), joined(backend, room, "Bob"))
        for (c in clients) c.client.addPluginEventsListener(object : DytePluginEventsListener {
            override fun onPluginActivated(plugin: DytePlugin) { c.events += "activated:" + plugin.id }
            override fun onPluginDeactivated(plugin: DytePlugin) { c.events += "deactivated:" + plugin.id }
        })
        val (ann, bob) = clients

        assertThrows(UnsupportedOperationException::class.java) { bob.client.plugins.all.single().activate() }
        val plugin = ann.client.plugins.all.single()
        plugin.activate()
        for (c in clients) awaitMain("activated") { "activated:whiteboard" in c.events }
        for (c in clients) assertEquals(listOf("whiteboard"), c.client.plugins.active.map { it.id })

        plugin.deactivate()
        for (c in clients) awaitMain("deactivated") { "deactivated:whiteboard" in c.events }
        for (c in clients) assertEquals(emptyList<DytePlugin>(), c.client.plugins.active)
    }

    @Test
    fun ownAudioAndVideoOnTheHivePath() = toggleOwnMedia(useHive = true)

    @Test
    fun ownAudioAndVideoOnTheRoomNodePath() = toggleOwnMedia(useHive = false)

    private fun toggleOwnMedia(useHive: Boolean) {
        val room = backend.createRoom("Standup", useHive = useHive)
        val ann = joined(backend, room, "Ann")
        val bob = joined(backend, room, "Bob")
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
        awaitMain("Bob gets Ann's microphone and camera") {
            bob.client.participants.joined.any { it.name == "Ann" && it.audioEnabled && it.videoEnabled }
        }

        for ((toggle, state) in listOf(
            self::disableAudio to "audio false", self::enableAudio to "audio true",
            self::disableVideo to "video false", self::enableVideo to "video true",
        )) {
            ann.events.clear()
            bob.events.clear()
            toggle()
            awaitMain("Ann hears $state") { state in ann.events }
            awaitMain("Bob sees Ann's $state") { "Ann $state ${state.endsWith("true")}" in bob.events }
        }
        assertEquals(true to true, self.audioEnabled to self.videoEnabled)
        self.getSelfPreview().renderVideo()
        assertEquals(1, self.videoTrack!!.sinks.size)
    }
}
