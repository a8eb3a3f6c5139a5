/*
 * Builds a PresetInfo snapshot of a participant's preset from either the V1 wrapper or the V2
 * ParticipantPreset model. Both factories fill the same fields. They hand permissions to
 * SelfPermissions and the design token to DyteDesignToken, and copy view type, name, waiting-room
 * type and grid size themselves. V1 replaces missing optional fields with defaults, while V2 reads
 * its paths directly.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.WaitingRoomType

data class PresetInfo(
    val viewType: String,
    val name: String,
    val waitingRoomType: WaitingRoomType,
    val gridInfo: GridInfo,
    val permissions: SelfPermissions,
    val ui : DyteDesignToken
) {
    companion object {
        fun getPresetInfoFromV1(userPresetData: UserPresetDataWrapper): PresetInfo {
            // Only a missing data or preset block aborts here. A preset with no permissions block
            // passes this check but then fails inside getParticipantPermissionsFromV1, with that
            // method's own message.
            return userPresetData.data?.preset?.let { preset ->
                val selfPermissions = SelfPermissions.getParticipantPermissionsFromV1(userPresetData)
                // Absent V1 fields fall back to defaults: an empty view type and name, and 6
                // participants per page when the theme has no multi-grid video count.
                PresetInfo(
                    viewType = preset.permissions?.viewType ?: "",
                    name = preset.presetName ?: "",
                    waitingRoomType = WaitingRoomType.valueOf(
                        preset.permissions?.waitingRoomType?.name ?: ""
                    ),
                    gridInfo = GridInfo(
                        maxParticipantsPerPage = preset.theme?.grid?.multi?.maxVideoCount
                            ?: 6
                    ),
                    permissions = selfPermissions,
                    ui = DyteDesignToken.getDesignTokenFromV1(userPresetData)
                )
            } ?: run {
                throw IllegalArgumentException("not enough data to build preset info from v1")
            }
        }

        fun getPresetInfoFromV2(participantPreset: ParticipantPreset): PresetInfo {
            val selfPermissions = SelfPermissions.getParticipantPermissionsFromV2(participantPreset)
            // The grid page size comes from the mobile streams setting, and the waiting-room type
            // string goes to WaitingRoomType.valueOf unchanged.
            return PresetInfo(
                viewType = participantPreset.config.viewType,
                name = participantPreset.name,
                waitingRoomType = WaitingRoomType.valueOf(participantPreset.permissions.waitingRoomType),
                gridInfo = GridInfo(
                    maxParticipantsPerPage = participantPreset.config.streamsConfig.mobile
                ),
                permissions = selfPermissions,
                ui = DyteDesignToken.getDesignTokenFromV2(participantPreset)
            )
        }
    }
}
