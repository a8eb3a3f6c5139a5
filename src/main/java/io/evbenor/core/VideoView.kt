/*
 * Shows one meeting participant's video in a SurfaceViewRenderer inflated from a layout. setup
 * stores the participant and initializes the renderer with the shared EGL context. renderVideo
 * attaches the renderer as a sink to the track chosen by shownTrack, stopVideoRender detaches it,
 * and release detaches it and frees the renderer. A screen-share track takes precedence over the
 * camera track.
 */
package io.evbenor.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.observability.DyteLogger
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.WebRtc
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink

class VideoView : LinearLayout {
  private var videoRenderer: SurfaceViewRenderer? = null
  private var participant: DyteMeetingParticipant? = null
  private var controllerContainer: IControllerContainer? = null

  constructor(context: Context) : super(context) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    init(context)
  }

  /**
   * Runs from every constructor, so the renderer is looked up as soon as the view exists, before
   * setup.
   */
  private fun init(context: Context) {
    inflate(context, R.layout.view_video, this)
    videoRenderer = findViewById(R.id.video_renderer)
  }

  internal fun setup(controllerContainer: IControllerContainer, dyteParticipant: DyteMeetingParticipant) {
    participant = dyteParticipant
    this.controllerContainer = controllerContainer
    activate()
  }

  /**
   * Renderer init failures are logged and not rethrown, so setup still returns normally.
   */
  private fun activate() {
    videoRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
    try {
      videoRenderer?.init(WebRtc.rootEglBase.eglBaseContext, null)
    } catch (e: Exception) {
      DyteLogger.error("VideoView::activate::error", e)
    }
  }

  /**
   * Recomputed from the participant's current state on every read. A screen-share participant
   * whose screen track is null falls back to the camera rule, which needs video enabled and a
   * non-null track.
   */
  private val shownTrack: VideoStreamTrack?
    get() = ((participant as? DyteScreenShareMeetingParticipant)?.screenShareTrack) ?:
      (if (participant?.videoEnabled == true && participant?.videoTrack != null) participant?.videoTrack else null)

  fun renderVideo() {
    try {
      val videoStreamTrack = shownTrack

      if (videoStreamTrack != null) {
        videoRenderer?.visibility = View.VISIBLE
        // addSink errors are caught and logged in addSinkCatching, so they never reach the catch below.
        addSinkCatching(videoStreamTrack, videoRenderer!!)
      } else {
        // Taken when no track qualifies, for example a regular participant with the camera off.
        videoRenderer?.visibility = View.GONE
      }
    } catch (e: Exception) {
      DyteLogger.error("VideoView::renderVideo::error", e)
    }
  }

  fun stopVideoRender() {
    try {
      // The same track renderVideo attached.
      val videoStreamTrack = shownTrack
      if (videoStreamTrack != null) {
        // Visibility follows the same rule as renderVideo, so the renderer stays visible after it
        // is detached.
        videoRenderer?.visibility = View.VISIBLE
        videoStreamTrack.removeSink(videoRenderer!!)
      } else {
        videoRenderer?.visibility = View.GONE
      }
    } catch (e: Exception) {
      // Failures here are printed rather than sent to DyteLogger.
      e.printStackTrace()
    }
  }

  fun release() {
    // Detaches from whichever track renderVideo may have attached, enabled or not, and frees the
    // renderer that setup initialized. Before setup, participant is null and only the renderer is
    // released.
    ((participant as? DyteScreenShareMeetingParticipant)?.screenShareTrack ?: participant?.videoTrack)
      ?.removeSink(videoRenderer!!)
    videoRenderer?.release()
  }

  /**
   * Logs only the exception's string form, unlike the other DyteLogger calls, which pass the
   * exception itself.
   */
  private fun addSinkCatching(track: VideoStreamTrack, sink: VideoSink) {
    runCatching { track.addSink(sink) }.onFailure { DyteLogger.error("VideoView::addSink::error: $it") }
  }
}
