/*
 * Requests a local MediaStream, which may be null, built from a constraints lambda; the companion
 * object forwards every call to whatever getUserMedia() returns.
 */
package io.evbenor.core.media

import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamConstraintsBuilder

interface DyteUserMedia {
    suspend fun getUserMedia(
        streamConstraints: MediaStreamConstraintsBuilder.() -> Unit = {}
    ): MediaStream?

    companion object : DyteUserMedia by io.evbenor.core.media.getUserMedia()
}
