/*
 * Declares the client contract for one meeting: setting it up from either meeting-info model,
 * joining and leaving the room, releasing, read access to the feature objects, and paired add and
 * remove registration for each kind of event listener. Each lifecycle action comes in a plain form
 * and a form that takes a success lambda and a failure lambda.
 */
package io.evbenor.core

import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteStage
import io.evbenor.core.listeners.DyteCameraEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteMicrophoneEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant

interface IDyteClient {
  /**
   * The overloads differ only by info model type, DyteMeetingInfo or DyteMeetingInfoV2; these two
   * report no outcome back to the caller.
   */
  fun init(dyteMeetingInfo: DyteMeetingInfo)
  fun init(dyteMeetingInfo: DyteMeetingInfoV2)

  /**
   * Both callbacks take no arguments, so a caller learns only which of the two outcomes happened,
   * not why setup failed.
   */
  fun init(
    dyteMeetingInfo: DyteMeetingInfoV2,
    onInitCompleted: () -> Unit,
    onInitFailed: () -> Unit
  )

  fun init(
    dyteMeetingInfo: DyteMeetingInfo,
    onInitCompleted: () -> Unit,
    onInitFailed: () -> Unit
  )

  /**
   * Like init, the no-argument form gives no result, while the other calls exactly one of the
   * lambdas its caller supplies.
   */
  fun joinRoom()
  fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: () -> Unit)

  fun leaveRoom()
  fun leaveRoom(onRoomLeft: () -> Unit, onRoomLeaveFailed: () -> Unit)

  /**
   * Takes no callback, so the interface gives no way to learn when releasing has finished.
   */
  fun release()

  /**
   * Declared as val with no setter, so callers can read these feature objects but cannot replace
   * them through this interface.
   */
  val localUser: DyteSelfParticipant
  val participants: DyteRoomParticipants
  val chat: DyteChat
  val recording: DyteRecording
  val polls: DytePoll
  val meta: DyteMeta

  val plugins: DytePlugins
  val stage: DyteStage
  val liveStream: DyteLiveStream

  /**
   * Each listener kind has a matching remove method taking the same type, so a caller must keep
   * the listener reference it added in order to remove it later.
   */
  fun addMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener)
  fun removeMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener)

  fun addSelfEventsListener(selfEventsListener: DyteSelfEventsListener)
  fun removeSelfEventsListener(selfEventsListener: DyteSelfEventsListener)

  fun addParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener)
  fun removeParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener)

  fun addCameraEventsListener(cameraEventsListener: DyteCameraEventsListener)
  fun removeCameraEventsListener(cameraEventsListener: DyteCameraEventsListener)

  fun addMicrophoneEventsListener(microphoneEventsListener: DyteMicrophoneEventsListener)
  fun removeMicrophoneEventsListener(microphoneEventsListener: DyteMicrophoneEventsListener)

  fun addPluginEventsListener(pluginEventsListener: DytePluginEventsListener)
  fun removePluginEventsListener(pluginEventsListener: DytePluginEventsListener)

  fun addLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener)
  fun removeLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener)

  fun addWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener)
  fun removeWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener)

  fun addStageEventsListener(stageEventsListener: DyteStageEventListener)
  fun removeStageEventsListener(stageEventsListener: DyteStageEventListener)

  fun addChatEventsListener(chatEventsListener: DyteChatEventsListener)
  fun removeChatEventsListener(chatEventsListener: DyteChatEventsListener)

  fun addRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener)
  fun removeRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener)

  fun addPollEventsListener(pollEventsListener: DytePollEventsListener)
  fun removePollEventsListener(pollEventsListener: DytePollEventsListener)

  fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)
  fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)
}
