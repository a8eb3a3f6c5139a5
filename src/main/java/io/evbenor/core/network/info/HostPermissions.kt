/*
 * Collects a participant's moderation rights from either the v1 preset wrapper or the v2
 * participant preset. These rights cover removing, muting, pinning, recording and accepting
 * requests. The v1 path throws when the permissions block is missing and treats any absent single
 * flag as denied. The v2 path copies the preset's flags directly.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class HostPermissions(
    val canKickParticipant: Boolean,
    val canMuteAudio: Boolean,
    val canMuteVideo: Boolean,
    val canPinParticipant: Boolean,
    val canTriggerRecording: Boolean,
    val canAcceptRequests: Boolean
) {
    /**
     * Each entry's key is the name of the property whose value it holds.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canMuteAudio" to this.canMuteAudio,
            "canMuteVideo" to this.canMuteVideo,
            "canKickParticipant" to this.canKickParticipant,
            "canPinParticipant" to this.canPinParticipant,
            "canTriggerRecording" to this.canTriggerRecording
        )
    }

    companion object {
        fun getHostPermissionsFromV1(
            userPresetData: UserPresetDataWrapper
        ): HostPermissions {
            // This throws IllegalArgumentException when data, preset or permissions is null, so
            // callers must expect a failure here.
            val permissions = userPresetData
                .data
                ?.preset
                ?.permissions
                ?: throw IllegalArgumentException("not sufficient data to build host permissions from v1 api")

            // Each flag below defaults to false when the v1 payload omits it. For example, a null
            // kickParticipant yields canKickParticipant = false.
            val canMuteAudio = permissions
                .canDisableParticipantAudio
                ?: false

            val canMuteVideo = permissions
                .canDisableParticipantVideo
                ?: false

            val canKickParticipant = permissions
                .kickParticipant
                ?: false
            val canPinParticipant = permissions
                .pinParticipant
                ?: false

            val canTriggerRecording = permissions
                .canRecord
                ?: false

            val canAcceptRequests = permissions
                .acceptWaitingRequests
                ?: false

            // Arguments are positional and must follow the constructor order, starting with kick,
            // not the order in which the values were read.
            return HostPermissions(
                canKickParticipant,
                canMuteAudio,
                canMuteVideo,
                canPinParticipant,
                canTriggerRecording,
                canAcceptRequests
            )
        }

        fun getHostPermissionsFromV2(
            participantPreset: ParticipantPreset
        ): HostPermissions {
            val canMuteAudio = participantPreset.permissions.disableParticipantAudio
            val canMuteVideo = participantPreset.permissions.disableParticipantVideo
            val canKickParticipant = participantPreset.permissions.kickParticipant
            val canPinParticipant = participantPreset.permissions.pinParticipant
            val canTriggerRecording = participantPreset.permissions.canRecord
            // The v2 source for canAcceptRequests is the production-requests flag, which is named
            // differently from the v1 acceptWaitingRequests.
            val canAcceptProductionRequests = participantPreset.permissions.canAcceptProductionRequests

            return HostPermissions(
                canKickParticipant,
                canMuteAudio,
                canMuteVideo,
                canPinParticipant,
                canTriggerRecording,
                canAcceptProductionRequests
            )
        }
    }
}
