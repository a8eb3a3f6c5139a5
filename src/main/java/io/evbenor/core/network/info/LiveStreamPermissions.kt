/*
 * Carries whether a participant may live stream, built from v1 or v2 preset data and exported as a
 * map.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class LiveStreamPermissions(
    val canLiveStream: Boolean
) {

    fun toMap(): Map<String, Any> {
        // The key spells Livestream with a lowercase s, unlike the property.
        return hashMapOf(
            "canLivestream" to canLiveStream
        )
    }


    companion object {
        fun getLiveStreamPermissionsFromV2(participantPreset: ParticipantPreset): LiveStreamPermissions {
            return LiveStreamPermissions(participantPreset.permissions.canLiveStream)
        }

        fun getLiveStreamPermissionsFromV1(userPresetData: UserPresetDataWrapper): LiveStreamPermissions {
            // Always false for v1 data.
            return LiveStreamPermissions(false)
        }
    }
}
