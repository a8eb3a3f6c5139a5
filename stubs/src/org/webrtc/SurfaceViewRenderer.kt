// Stand-in for the native WebRTC engine's on-screen renderer: a real SurfaceView that layouts can
// inflate and that tracks take as a sink. It keeps its settings and the last frame handed to it;
// it draws nothing.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class SurfaceViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SurfaceView(context, attrs), VideoSink {
    var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
        private set
    var initialized = false
        private set
    var lastFrame: VideoFrame? = null
        private set
    private var events: RendererCommon.RendererEvents? = null

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        events = rendererEvents
        initialized = true
    }

    fun setScalingType(type: RendererCommon.ScalingType) {
        scalingType = type
    }

    fun release() {
        initialized = false
        lastFrame = null
    }

    override fun onFrame(frame: VideoFrame?) {
        if (!initialized || frame == null) return
        if (lastFrame == null) events?.onFirstFrameRendered()
        lastFrame = frame
    }
}
