package io.evbenor.core.models

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags
import kotlinx.coroutines.launch

/**
 * A participant who is in the room. The host actions below go through the host controller: they
 * return at once, and a missing permission surfaces there, not to the caller.
 */
open class DyteJoinedMeetingParticipant internal constructor(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    customParticipantId: String?,
    flags: ParticipantFlags,
    presetName: String,
    controllerContainer: IControllerContainer
) : DyteMeetingParticipant(
    id,
    userId,
    name,
    picture,
    isHost,
    customParticipantId,
    flags,
    presetName,
    controllerContainer
) {

    /**
     * Compares ids, so it holds for any instance of the pinned participant, and is false while no
     * one is pinned.
     */
    val isPinned: Boolean
        get() = controllerContainer.participantController.pinnedParticipant?.id == id

    open fun disableAudio() {
        serialScope.launch {
            controllerContainer.hostController.muteAudio(this@DyteJoinedMeetingParticipant)
        }
    }

    open fun disableVideo() {
        serialScope.launch {
            controllerContainer.hostController.muteVideo(this@DyteJoinedMeetingParticipant)
        }
    }

    fun kick() {
        serialScope.launch {
            controllerContainer.hostController.kick(id)
        }
    }

    fun pin() {
        serialScope.launch {
            controllerContainer.hostController.pinParticipant(this@DyteJoinedMeetingParticipant)
        }
    }

    /**
     * Unpins whoever is pinned; there is only one pinned participant in a room.
     */
    fun unpin() {
        // Clears the pin even when this participant is not the pinned one.
        serialScope.launch {
            controllerContainer.hostController.unpinParticipant()
        }
    }

    /**
     * May be null; the participant controller decides whether a view exists.
     */
    fun getVideoView(): VideoView? {
        return controllerContainer.participantController.getVideoView(this)
    }

    /**
     * Whether the local user's preset grants any of the host controls on a participant.
     */
    protected fun canDoParticipantHostControlsInner(participant: DyteJoinedMeetingParticipant): Boolean {
        // Asks the preset controller reached through the given participant's container; the answer
        // is about the local preset, not that participant's.
        return participant.controllerContainer.presetController.canDoParticipantHostControls()
    }
}
