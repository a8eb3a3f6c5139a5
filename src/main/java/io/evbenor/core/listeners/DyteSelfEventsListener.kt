/*
 * Callbacks about the local participant: missing camera or mic permission, audio and video
 * changes, proximity, wait list and stage status, removal and room messages. Every method has a
 * no-op default body, so an implementer overrides only the events it handles.
 */
package io.evbenor.core.listeners

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.WaitListStatus

interface DyteSelfEventsListener {

    // permission events
    fun onMeetingRoomJoinedWithoutCameraPermission() = Unit
    fun onMeetingRoomJoinedWithoutMicPermission() = Unit

    // media events
    fun onAudioUpdate(audioEnabled: Boolean) = Unit
    fun onVideoUpdate(videoEnabled: Boolean) = Unit
    fun onAudioDevicesUpdated() = Unit
    fun onProximityChanged(isNear: Boolean) = Unit

    fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) = Unit
    fun onStageStatusUpdated(stageStatus: StageStatus) = Unit

    // misc
    fun onUpdate(participant: DyteSelfParticipant) = Unit
    fun onRemovedFromMeeting() = Unit

    // room messages
    fun onRoomMessage(message: String) = Unit
}
