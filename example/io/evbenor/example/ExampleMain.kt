package io.evbenor.example

import android.content.Intent
import android.os.Looper
import io.evbenor.backend.MeetingBackend
import io.evbenor.backend.Preset
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example app under Robolectric (`mvn -B -q test -Dtest=ExampleMain`). With
 * -Dexample.baseUrl and -Dexample.token it uses that backend; by default it starts the stand-in
 * backend on a free loopback port, with a room and a host token for it.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {
    @Test
    fun run() {
        // Stays null when example.baseUrl is given. In that case nothing is started and nothing is
        // stopped at the end.
        var backend: MeetingBackend? = null
        val baseUrl = System.getProperty("example.baseUrl") ?: MeetingBackend().start().let { started ->
            backend = started
            started.baseUrlV2
        }
        // backend is non-null only without example.baseUrl. Setting that property without
        // example.token makes this throw NullPointerException.
        val token = System.getProperty("example.token") ?: backend!!.let {
            val room = it.createRoom("Example room", useHive = true)
            it.issueToken(room, "Example user", Preset(host = true))
        }
        val intent = Intent().putExtra("token", token).putExtra("baseUrl", baseUrl)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        // Waits at most 60_000 ms, i.e. 60 s, for the activity to report done.
        val end = System.currentTimeMillis() + 60_000
        while (!activity.done && System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, so that the client's callbacks reach the
            // activity.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        backend?.stop()
    }
}
