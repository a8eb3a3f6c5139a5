package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteMeetingParticipant

/**
 * Callbacks about one participant, registered on that participant. They carry no participant
 * argument except onUpdate, since the listener already knows whom it watches.
 */
interface DyteParticipantUpdateListener {
    fun onUpdate(participant: DyteMeetingParticipant) = Unit
    /**
     * The Booleans hold the watched participant's new state, true for on.
     */
    fun onAudioUpdate(isEnabled: Boolean) = Unit
    fun onVideoUpdate(isEnabled: Boolean) = Unit
    fun onScreenShareStarted() = Unit
    fun onScreenShareEnded() = Unit
    fun onPinned() = Unit
    fun onUnpinned() = Unit
}
