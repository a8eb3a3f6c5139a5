// Stand-in for the WebRTC media engine's frame-to-bitmap helper: gives a bitmap of the frame's
// size (rotated a quarter turn swaps the sides). Pixels are not decoded.
package io.evbenor.webrtc.yuv

import android.graphics.Bitmap
import org.webrtc.VideoFrame

class YuvFrame(frame: VideoFrame, val rotationDegrees: Int, val timestampNs: Long) {
    private val turned = (frame.rotation + rotationDegrees) % 180 != 0
    val width = if (turned) frame.buffer.height else frame.buffer.width
    val height = if (turned) frame.buffer.width else frame.buffer.height

    val bitmap: Bitmap? by lazy { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }
}
