package io.evbenor.core

import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.SurfaceViewRenderer

/**
 * The layout VideoView inflates is found through the resource package the build makes with aapt.
 */
@RunWith(RobolectricTestRunner::class)
class VideoViewTest {
    @Test
    fun videoLayoutInflatesWithItsRenderer() {
        val view = LinearLayout(RuntimeEnvironment.getApplication())
        View.inflate(view.context, R.layout.view_video, view)
        assertNotNull(view.findViewById<SurfaceViewRenderer>(R.id.video_renderer))
    }
}
