/*
 * Caches one audio and one video MediaStream from DyteUserMedia, reusing each while its first
 * track is Live and requesting a new one otherwise. The track methods take the first track of
 * those streams and store it, and stopVideo, resumeVideo and switchCamera act on the stored video
 * track. runBlocking wraps the suspend device and user-media calls, so every method here returns
 * synchronously. dispose releases both streams and clears them.
 */
package io.evbenor.core.media

import io.evbenor.core.observability.DyteLogger
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaDevices
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.getAudioTracks
import io.evbenor.webrtc.getReadyState
import io.evbenor.webrtc.getVideoTracks
import kotlinx.coroutines.runBlocking

private val ANDROID = "android"

internal open class DyteCommonMediaUtils : IDyteCommonMediaUtils {
  /**
   * Only the exact string "iOS", set through setPlatform, selects the iOS video callback; any
   * other value uses the default one.
   */
  private var platform = ANDROID

  private var audioTrack: AudioStreamTrack? = null
  private var videoTrack: VideoStreamTrack? = null
  private var videoMediaStream: MediaStream? = null
  private var audioMediaStream: MediaStream? = null
  /**
   * Flipped by each switchCamera call that acts, so two switches bring it back to true.
   */
  var cameraFacingUser = true

  /**
   * Returns the current video stream while its first track is live; otherwise requests a new one
   * from user media, provided any media device is present.
   *
   * @return The video stream
   */
  override fun getVideoStream(): MediaStream? {
    // if the existing video stream is still live, return it
    if (videoMediaStream != null) {
      // Only the first track decides reuse; a null state falls through to a new request.
      val track = videoMediaStream?.getVideoTracks()?.first()
      val readyState = track?.getReadyState()
      if (readyState is MediaStreamTrackState.Live) {
        DyteLogger.info("DyteCommonMediaUtils::getVideoStream::getUserMedia::stream_exists")
        return videoMediaStream
      }
    }

    DyteLogger.info("DyteCommonMediaUtils::getVideoStream::getUserMedia::success")
    // Passes when any device is listed, not only cameras; if none is listed, the cached stream is
    // returned unchanged, possibly null.
    val camExists = runBlocking { MediaDevices.enumerateDevices().isNotEmpty() }
    if (camExists) {
      runBlocking {
        // A failure is logged and swallowed, leaving videoMediaStream as it was before.
        try {
          videoMediaStream =
            if (platform == "iOS") {
              DyteUserMedia.getUserMedia(iosVideoUserMediaCallback(this@DyteCommonMediaUtils))
            } else {
              DyteUserMedia.getUserMedia(videoUserMediaCallback(this@DyteCommonMediaUtils))
            }

          DyteLogger.info("DyteCommonMediaUtils::getVideoStream::getUserMedia::success")
        } catch (error: Exception) {
          DyteLogger.error("DyteCommonMediaUtils::getVideoStream::getUserMedia::error", error)
        }
      }
    }
    return videoMediaStream
  }

  override fun getAudioStream(): MediaStream? {
    if (audioMediaStream != null) {
      val track = audioMediaStream?.getAudioTracks()?.first()
      val readyState = track?.getReadyState()
      if (readyState is MediaStreamTrackState.Live) {
        DyteLogger.info("DyteCommonMediaUtils::getAudioStream::stream_exists")
        return audioMediaStream
      }
    }

    DyteLogger.info("DyteCommonMediaUtils::getAudioStream::getUserMedia")
    runBlocking {
      try {
        // On exception, audioMediaStream keeps its previous value, which may be null or not live.
        audioMediaStream = DyteUserMedia.getUserMedia(audioUserMediaCallback())
        DyteLogger.info("DyteCommonMediaUtils::getAudioStream::getUserMedia::success")
      } catch (error: Exception) {
        DyteLogger.error("DyteCommonMediaUtils::getAudioStream::getUserMedia::error", error)
      }
    }
    return audioMediaStream
  }

  override fun createAudioTrack(): AudioStreamTrack? {
    audioTrack = getAudioStream()?.getAudioTracks()?.first()
    return audioTrack
  }

  override fun createVideoTrack(): VideoStreamTrack? {
    videoTrack = getVideoStream()?.getVideoTracks()?.first()
    return videoTrack
  }

  override fun stopVideo() {
    // Disabling keeps the track and stream, so resumeVideo re-enables the same track object.
    this.videoTrack?.enabled = false
    DyteLogger.info("DyteCommonMediaUtils | video stopped")
  }

  override fun resumeVideo() {
    this.videoTrack?.enabled = true
    DyteLogger.info("DyteCommonMediaUtils | video resumed")
  }

  override fun switchCamera() {
    runBlocking {
      // A disabled or null track leaves both the camera and cameraFacingUser unchanged.
      if (this@DyteCommonMediaUtils.videoTrack?.enabled == true) {
        DyteLogger.info("DyteCommonMediaUtils | switchCamera | switching camera")
        videoTrack?.switchCamera()
        cameraFacingUser = !cameraFacingUser
      } else {
        DyteLogger.info(
          "DyteCommonMediaUtils | switchCamera | video track is not enabled, not switching camera"
        )
      }
    }
  }

  override fun dispose() {
    try {
      // If the video release throws, the audio release is skipped, but both references are still
      // cleared below.
      videoMediaStream?.release()
      audioMediaStream?.release()
    } catch (error: Exception) {
      DyteLogger.error("DyteCommonMediaUtils | dispose mediaStream release failed", error)
    }

    this.videoMediaStream = null
    this.audioMediaStream = null
    DyteLogger.info("DyteCommonMediaUtils | audio/video streams disposed")
  }

  override fun onCameraClosed() {
    // Only the reference is dropped; if the cached stream is still live, getVideoTrack takes a
    // track from it again.
    this.videoTrack = null
  }

  override fun getVideoTrack(): VideoStreamTrack? {
    // A track in any state but Ended is reused; otherwise createVideoTrack fetches one, reusing a
    // live cached stream if there is one.
    if (this.videoTrack != null && this.videoTrack?.getReadyState() !is MediaStreamTrackState.Ended)
      return this.videoTrack

    return this.createVideoTrack()
  }

  override fun setPlatform(platform: String) {
    this.platform = platform
  }
}
