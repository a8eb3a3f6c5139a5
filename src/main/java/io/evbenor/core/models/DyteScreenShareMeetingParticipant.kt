package io.evbenor.core.models

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.webrtc.VideoStreamTrack

/**
 * A participant's screen share, listed apart from the participant itself under the same id.
 */
class DyteScreenShareMeetingParticipant internal constructor(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    clientSpecificId: String?,
    flags: ParticipantFlags,
    presetName: String,
    controllerContainer: IControllerContainer
) : DyteMeetingParticipant(
    id,
    userId,
    name,
    picture,
    isHost,
    clientSpecificId,
    flags,
    presetName,
    controllerContainer
) {

    /**
     * Null until a track is set; get() never sets it.
     */
    internal var _screenShareTrack: VideoStreamTrack? = null
    val screenShareTrack: VideoStreamTrack? get() = _screenShareTrack

    companion object {
        /**
         * A new screen-share entry with the participant's identity; the track is set apart.
         */
        internal fun get(participant: DyteJoinedMeetingParticipant): DyteScreenShareMeetingParticipant {
            // Same id as the participant, so a lookup by id alone cannot tell the share from the
            // participant.
            return DyteScreenShareMeetingParticipant(
                participant.id, participant.userId, participant.name, participant.picture,
                participant.isHost, participant.clientSpecificId, participant.flags,
                participant.presetName, participant.controllerContainer
            )
        }
    }
}
