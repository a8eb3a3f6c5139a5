/*
 * Converts a participant's plugin permissions from the V1 or V2 preset shape into one value and
 * can export part of it as a string-keyed map. The V1 path requires the permissions block and
 * defaults each missing flag to false. The V2 path reads the flags directly and always sets
 * canEditAcl to false.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class PluginPermissions(
    val canClose: Boolean,
    val canLaunch: Boolean,
    private val canEditAcl: Boolean
) {
    /**
     * Only canClose and canLaunch are exported, because canEditAcl is private and left out of the
     * map.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canClose" to canClose,
            "canLaunch" to canLaunch,
        )
    }

    companion object {
        fun getPluginPermissionsFromV1(userPresetData: UserPresetDataWrapper): PluginPermissions {
            // Throws IllegalArgumentException when data, preset or permissions is null. A null
            // plugins block instead yields (false, false, false).
            val permissions = userPresetData.data?.preset?.permissions
                ?: throw IllegalArgumentException("not sufficient data to build plugins permissions from v1 api")
            val canClose = permissions.plugins?.canClose ?: false
            val canStart = permissions.plugins?.canStart ?: false
            val canEditAcl = permissions.plugins?.canEditAcl ?: false
            // canStart from the preset is stored as canLaunch.
            return PluginPermissions(
                canClose,
                canStart,
                canEditAcl
            )
        }

        fun getPluginPermissionsFromV2(participantPreset: ParticipantPreset): PluginPermissions {
            return PluginPermissions(
                participantPreset.permissions.plugins.canClose,
                participantPreset.permissions.plugins.canStart,
                false
            )
        }
    }
}
