/*
 * Base model for a meeting participant. Fixed identity fields come from the constructor, while
 * video track, stage status and audio and video flags are internal fields that SDK code updates
 * and public getters read. The audio and video getters go through overridable fetch methods, so a
 * subclass can answer from another source. Adding or removing one listener is queued on a serial
 * IO scope, while removing all listeners runs directly on the caller's thread.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class DyteMeetingParticipant internal constructor(
  open val id: String,
  open val userId: String,
  open val name: String,
  open val picture: String?,
  open val isHost: Boolean,
  open val clientSpecificId: String?,
  open val flags: ParticipantFlags,
  open val presetName: String,
  internal val controllerContainer: IControllerContainer
) {

  // Single serial scope for all API calls
  protected val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DyteMeetingParticipant"))


  internal var _videoTrack: VideoStreamTrack? = null
  val videoTrack: VideoStreamTrack? get() = _videoTrack

  internal var _stageStatus = StageStatus.OFF_STAGE
  val stageStatus:StageStatus get() = _stageStatus

  internal var _audioEnabled = false
  /**
   * Each read calls fetchAudioEnabled, so toMap and callers see any subclass override rather than
   * the raw field.
   */
  val audioEnabled: Boolean get() = fetchAudioEnabled()

  internal var _videoEnabled = false
  val videoEnabled: Boolean get() = fetchVideoEnabled()

  protected open fun fetchVideoEnabled(): Boolean {
    return _videoEnabled
  }

  protected open fun fetchAudioEnabled(): Boolean {
    return _audioEnabled
  }

  open fun toMap(): Map<String, Any?> {
    return hashMapOf(
      "id" to id,
      "userId" to userId,
      "name" to name,
      "picture" to picture,
      "isHost" to isHost,
      "clientSpecificId" to clientSpecificId,
      "flags" to flags.toMap(),
      "audioEnabled" to audioEnabled,
      "videoEnabled" to videoEnabled
    )
  }

  fun addParticipantUpdateListener(participantUpdateListener: DyteParticipantUpdateListener) {
    serialScope.launch {
      controllerContainer.eventController.addParticipantUpdateListener(this@DyteMeetingParticipant, participantUpdateListener)
    }
  }

  fun removeParticipantUpdateListener(participantUpdateListener: DyteParticipantUpdateListener) {
    serialScope.launch {
      controllerContainer.eventController.removeParticipantUpdateListener(this@DyteMeetingParticipant, participantUpdateListener)
    }
  }

  /**
   * Unlike the single add and remove, this is not launched on serialScope, so it may run before
   * add or remove calls that are still queued.
   */
  fun removeParticipantUpdateListeners() {
    controllerContainer.eventController.removeParticipantUpdateListeners(this)
  }

}
