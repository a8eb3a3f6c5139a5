/*
 * Converts a participant's poll permissions from the V1 or V2 preset shape into one value and can
 * export it as a string-keyed map. All three flags map one to one between the preset and this
 * class.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class PollPermissions(
    val canCreate: Boolean,
    val canVote: Boolean,
    val canView: Boolean
) {
    /**
     * Keys match the property names. Because this is a hashMapOf, iteration order is not
     * guaranteed to follow the order written here.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canCreate" to canCreate,
            "canView" to canView,
            "canVote" to canVote,
        )
    }

    companion object {
        fun getPollPermissionsFromV1(userPresetData: UserPresetDataWrapper): PollPermissions {
            // Throws IllegalArgumentException when data, preset or permissions is null. A missing
            // polls block is not an error: with polls = null the result is (false, false, false).
            val permissions = userPresetData.data?.preset?.permissions
                ?: throw IllegalArgumentException("not sufficient data to build polls permissions from v1 api")
            val canCreate = permissions.polls?.canCreate ?: false
            val canVote = permissions.polls?.canVote ?: false
            val canView = permissions.polls?.canView ?: false
            return PollPermissions(
                canCreate,
                canVote,
                canView
            )
        }

        /**
         * Reads polls without null checks, so the V2 preset must carry a permissions.polls block.
         */
        fun getPollPermissionsFromV2(participantPreset: ParticipantPreset): PollPermissions {
            return PollPermissions(
                participantPreset.permissions.polls.canCreate,
                participantPreset.permissions.polls.canVote,
                participantPreset.permissions.polls.canView
            )
        }
    }
}
