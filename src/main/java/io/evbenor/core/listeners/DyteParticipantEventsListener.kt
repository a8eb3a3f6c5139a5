package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteScreenShareMeetingParticipant

/**
 * Room-wide participant callbacks. Most events are followed by onUpdate with the current room, so
 * a listener that only redraws can override onUpdate alone.
 */
interface DyteParticipantEventsListener {

    fun onUpdate(participants: DyteRoomParticipants) = Unit

    fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) = Unit
    fun onParticipantLeave(participant: DyteJoinedMeetingParticipant) = Unit

    // media
    fun onAudioUpdate(audioEnabled: Boolean, participant: DyteMeetingParticipant) = Unit
    fun onVideoUpdate(videoEnabled: Boolean, participant: DyteMeetingParticipant) = Unit

    // screen share
    fun onScreenShareStarted(participant: DyteScreenShareMeetingParticipant) = Unit
    fun onScreenShareEnded(participant: DyteScreenShareMeetingParticipant) = Unit
    /**
     * Carries no list; read the current screen shares from onUpdate.
     */
    fun onScreenSharesUpdated() = Unit

    // grid, speaker and pin
    fun onActiveParticipantsChanged(active: List<DyteJoinedMeetingParticipant>) = Unit
    fun onActiveSpeakerChanged(participant: DyteJoinedMeetingParticipant) = Unit
    /**
     * Fires in place of onActiveSpeakerChanged when nobody is speaking.
     */
    fun onNoActiveSpeaker() = Unit
    fun onParticipantPinned(participant: DyteJoinedMeetingParticipant) = Unit
    /**
     * Receives the participant that lost the pin.
     */
    fun onParticipantUnpinned(participant: DyteJoinedMeetingParticipant) = Unit
}
