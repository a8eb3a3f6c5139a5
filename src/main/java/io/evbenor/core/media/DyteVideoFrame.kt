package io.evbenor.core.media

import android.graphics.Bitmap

/**
 * One camera frame as a bitmap, handed to the video middlewares.
 */
class DyteVideoFrame(private val bitmap: Bitmap) {
    /**
     * Returns the bitmap the frame was built with, not a copy.
     */
    fun toBitmap(): Bitmap = bitmap

    companion object {
        /** Height of the latest captured frame, in pixels. */
        @Volatile
        var FRAME_HEIGHT = 0

        /** Width of the latest captured frame, in pixels. */
        @Volatile
        var FRAME_WIDTH = 0

        /**
         * Wraps the bitmap as is, so the frame and the caller share it.
         */
        fun fromBitmap(bitmap: Bitmap): DyteVideoFrame = DyteVideoFrame(bitmap)
    }
}
