/*
 * Builds one ParticipantInfo from either of two response shapes. The V1 shape is user data plus
 * separate preset data; the V2 shape is a single wrapper that carries the participant and the
 * preset together. Both factories pass preset conversion to PresetInfo and fill the same fields.
 * Whichever path is used, email and scope are null, and loggedIn, hiddenParticipant and isRecorder
 * are false.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.UserDataWrapper
import io.evbenor.core.network.models.UserDataWrapperV1
import io.evbenor.core.network.models.UserPresetDataWrapper

data class ParticipantInfo(
    val id: String,
    val name: String,
    val email: String?,
    val picture: String?,
    val loggedIn: Boolean,
    val clientSpecificId: String,
    val organizationId: String,
    val scope: String?,
    val hiddenParticipant: Boolean,
    val isRecorder: Boolean,
    val presetInfo: PresetInfo
) {
    companion object {
        /**
         * V1 user data and preset data come in as two separate arguments. The preset is converted
         * first and passed in as the last constructor argument.
         */
        fun getParticipantInfoFromV1(
            userData: UserDataWrapperV1,
            userPresetData: UserPresetDataWrapper
        ): ParticipantInfo {
            val presetInfo = PresetInfo.getPresetInfoFromV1(userPresetData)
            return ParticipantInfo(
                userData.user.id,
                userData.user.name,
                null,
                userData.user.picture,
                false,
                userData.user.clientSpecificId,
                userData.user.organizationId,
                null,
                false,
                false,
                presetInfo
            )
        }

        /**
         * Takes everything from one wrapper. The id, name, picture and id fields come from
         * userData.data.participant, and the preset comes from userData.data.preset.
         */
        fun getParticipantInfoFromV2(
            userData: UserDataWrapper
        ): ParticipantInfo {
            val preset = userData.data.preset
            val presetInfo = PresetInfo.getPresetInfoFromV2(preset)
            val participant = userData.data.participant
            return ParticipantInfo(
                participant.id,
                participant.name,
                null,
                userData.data.participant.picture,
                false,
                participant.clientSpecificId,
                participant.organizationId,
                null,
                false,
                false,
                presetInfo
            )
        }
    }
}
