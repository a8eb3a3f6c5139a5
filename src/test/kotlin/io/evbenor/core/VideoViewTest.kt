package io.evbenor.core

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.SurfaceViewRenderer

/**
 * VideoView inflates its layout, found through the resource package the build makes with aapt.
 */
@RunWith(RobolectricTestRunner::class)
class VideoViewTest {
    @Test
    fun videoViewInflatesItsRenderer() {
        // The renderer is found only if the layout inflated with the id from the generated R
        // class.
        val view = VideoView(RuntimeEnvironment.getApplication())
        assertNotNull(view.findViewById<SurfaceViewRenderer>(R.id.video_renderer))
    }
}
