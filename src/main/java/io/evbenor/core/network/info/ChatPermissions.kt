/*
 * Builds a participant's text and file chat rights from either the v1 preset wrapper or the v2
 * participant preset, and turns them into a string-keyed map. The v1 path walks a chain of
 * nullable fields and treats any gap as denial. The v2 path reads its fields directly.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class ChatPermissions(
    val canSendText: Boolean,
    val canSendFiles: Boolean
) {
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canSendText" to canSendText,
            "canSendFiles" to canSendFiles
        )
    }

    companion object {
        fun getChatPermissionsFromV1(
            userPresetData: UserPresetDataWrapper
        ): ChatPermissions {
            // Only a missing data, preset or permissions block throws; a gap deeper than that
            // falls back to false.
            val permissions = userPresetData
                .data
                ?.preset
                ?.permissions
                ?: throw IllegalArgumentException("not sufficent data to build chat permissions from v1 api")

            val sendText = permissions
                .chat
                ?.chatPublicProps
                ?.text
                ?: false

            val sendFiles = permissions
                .chat
                ?.chatPublicProps
                ?.files
                ?: false

            return ChatPermissions(sendText, sendFiles)
        }

        fun getChatPermissionsFromV2(
            participantPreset: ParticipantPreset
        ): ChatPermissions {
            // There is no null handling here, so the v2 model must supply every level of this
            // chain.
            val sendText = participantPreset.permissions.chat.public.text
            val sendFiles = participantPreset.permissions.chat.public.files

            return ChatPermissions(sendText, sendFiles)
        }
    }
}
