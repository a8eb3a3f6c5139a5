/*
 * Works out whether a participant may publish audio and video from either v1 or v2 preset data.
 * The companion factories build the video part through VideoPermissions and the audio part from
 * the preset, then toMap exposes the two derived booleans.
 */
package io.evbenor.core.network.info

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class MediaPermissions(val video: VideoPermissions, val audioPermission: DyteMediaPermission) {
    /**
     * Computed once at construction; as body properties these two are left out of equals and
     * hashCode.
     */
    val canPublishVideo = video.permission == DyteMediaPermission.ALLOWED
    val canPublishAudio = audioPermission == DyteMediaPermission.ALLOWED

    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canPublishAudio" to canPublishAudio,
            "canPublishVideo" to canPublishVideo
        )
    }

    companion object {
        fun getMediaPermissionsFromV1(userPresetData: UserPresetDataWrapper): MediaPermissions {
            if (userPresetData.data?.preset?.permissions != null) {
                val permissions = userPresetData.data?.preset?.permissions
                // Null and false both yield NOT_ALLOWED.
                val audioPermission = if (permissions?.produce?.audio == true) {
                    DyteMediaPermission.ALLOWED
                } else {
                    DyteMediaPermission.NOT_ALLOWED
                }

                return MediaPermissions(
                    VideoPermissions.getVideoPermissionsFromV1(userPresetData), audioPermission
                )
            }

            throw IllegalArgumentException("not sufficient data to build media permissions from v1 api")
        }

        fun getMediaPermissionsFromV2(participantPreset: ParticipantPreset): MediaPermissions{
            // valueOf throws IllegalArgumentException if canProduce names no DyteMediaPermission
            // constant.
            return MediaPermissions(VideoPermissions.getVideoPermissionsFromV2(participantPreset), DyteMediaPermission.valueOf(
                participantPreset.permissions.media.audio.canProduce))
        }
    }
}
