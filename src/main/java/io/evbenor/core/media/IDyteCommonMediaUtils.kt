/*
 * Declares the media operations a helper must supply: getting audio and video streams and tracks,
 * switching camera, stopping and resuming video, disposal, camera-closed handling and platform
 * setting.
 */
package io.evbenor.core.media

import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.VideoStreamTrack

internal interface IDyteCommonMediaUtils {
    fun getVideoStream(): MediaStream?
    fun getAudioStream(): MediaStream?
    fun switchCamera()
    fun createAudioTrack(): AudioStreamTrack?
    fun createVideoTrack(): VideoStreamTrack?
    fun stopVideo()
    fun resumeVideo()
    fun dispose()
    fun onCameraClosed()
    fun getVideoTrack(): VideoStreamTrack?
    fun setPlatform(platform: String)
}
