package io.evbenor.core.media

import io.evbenor.webrtc.FacingMode
import io.evbenor.webrtc.MediaStreamConstraintsBuilder

/** The user-media source that DyteUserMedia's companion delegates to. */
internal fun getUserMedia(): DyteUserMedia = DyteUserMediaImpl

/** Asks for the camera that DyteCommonMediaUtils.cameraFacingUser names. */
internal fun videoUserMediaCallback(utils: DyteCommonMediaUtils): MediaStreamConstraintsBuilder.() -> Unit = {
    video { facingMode = facingModeOf(utils) }
}

/** As videoUserMediaCallback, with the capture size and frame rate given, as iOS capture needs them. */
internal fun iosVideoUserMediaCallback(utils: DyteCommonMediaUtils): MediaStreamConstraintsBuilder.() -> Unit = {
    video {
        facingMode = facingModeOf(utils)
        // Fixed at 640x480 and 30 fps, whichever camera is picked.
        width = 640
        height = 480
        frameRate = 30
    }
}

/**
 * Default audio constraints, with no options set.
 */
internal fun audioUserMediaCallback(): MediaStreamConstraintsBuilder.() -> Unit = {
    audio()
}

/**
 * Read each time a callback runs, so a camera switch applies to the next request; false picks the
 * back camera.
 */
private fun facingModeOf(utils: DyteCommonMediaUtils) =
    if (utils.cameraFacingUser) FacingMode.User else FacingMode.Environment
