// Stand-in for the native WebRTC engine's video frame types: frames carry a buffer of a given size,
// a rotation and a timestamp. Conversions keep the size and hold no pixels (no codec here), so
// releasing frees nothing but what a texture buffer's release callback frees.
package org.webrtc

import android.graphics.Matrix
import android.os.Handler

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int

        fun toI420(): I420Buffer

        fun release()
    }

    fun release() = buffer.release()

    interface I420Buffer : Buffer

    interface TextureBuffer : Buffer {
        enum class Type { OES, RGB }

        val type: Type
        val textureId: Int
    }
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame?)
}

interface VideoProcessor {
    fun onCapturerStarted(success: Boolean)

    fun onCapturerStopped()

    fun onFrameCaptured(frame: VideoFrame?)

    fun setSink(sink: VideoSink?)
}

class YuvConverter {
    fun convert(buffer: VideoFrame.TextureBuffer): VideoFrame.I420Buffer = I420(buffer.width, buffer.height)

    /** Holds no GL resources here, so there is nothing to free. */
    fun release() {}

    private class I420(override val width: Int, override val height: Int) : VideoFrame.I420Buffer {
        override fun toI420(): VideoFrame.I420Buffer = this

        override fun release() {}
    }
}

class TextureBufferImpl(
    override val width: Int,
    override val height: Int,
    override val type: VideoFrame.TextureBuffer.Type,
    override val textureId: Int,
    val transformMatrix: Matrix,
    val toI420Handler: Handler,
    private val yuvConverter: YuvConverter,
    private val releaseCallback: Runnable?,
) : VideoFrame.TextureBuffer {
    override fun toI420(): VideoFrame.I420Buffer = yuvConverter.convert(this)

    /**
     * Runs the callback on every call; WebRTC's buffer counts references and runs it once, when
     * the count reaches zero.
     */
    override fun release() {
        releaseCallback?.run()
    }
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents {
        fun onFirstFrameRendered()

        fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int)
    }
}
