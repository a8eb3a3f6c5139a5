package io.evbenor.core.media

/**
 * An app-supplied step that edits each captured camera frame before it is sent and shown.
 */
interface DyteAndroidVideoMiddleware {
    /**
     * Runs on the capture thread with the previous step's output. Returning null drops the frame.
     */
    fun onVideoFrame(frame: DyteVideoFrame): DyteVideoFrame?
}
