/*
 * Builds a video publishing permission from either of two preset payload shapes and turns it into
 * a map keyed by strings. The V1 path reads optional nested fields with fallbacks and throws when
 * there is no permissions block; the V2 path parses a string into the permission enum and fixes
 * quality and frame rate.
 */
package io.evbenor.core.network.info

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class VideoPermissions(
    val permission: DyteMediaPermission,
    val quality: String,
    val frameRate: Int
) {
    /**
     * Only ALLOWED gives canPublish true; every other permission value maps to false.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canPublish" to (permission == DyteMediaPermission.ALLOWED),
            "quality" to quality,
            "frameRate" to frameRate
        )
    }

    companion object {
        fun getVideoPermissionsFromV1(userPresetData: UserPresetDataWrapper): VideoPermissions {
            // A null data, preset or permissions reaches the throw below, while a missing video
            // block still yields NOT_ALLOWED, "720p" and 30.
            if (userPresetData.data != null && userPresetData.data?.preset != null) {
                val permissions = userPresetData.data?.preset?.permissions
                if (permissions != null) {
                    val videoPermission =
                        if (permissions.produce?.video?.allow == true) DyteMediaPermission.ALLOWED else DyteMediaPermission.NOT_ALLOWED
                    val quality = permissions.produce?.video?.quality ?: "720p"
                    val frameRate = permissions.produce?.video?.frameRate ?: 30
                    return VideoPermissions(videoPermission, quality, frameRate)
                }
            }
            throw IllegalArgumentException("not sufficient data to build video permissions from v1 api")
        }

        fun getVideoPermissionsFromV2(participantPreset: ParticipantPreset): VideoPermissions {
            return VideoPermissions(
                permission = DyteMediaPermission.valueOf(participantPreset.permissions.media.video.canProduce),
                quality = "720p",
                frameRate = 30
            )
        }
    }
}
