/*
 * Builds waiting room permissions from either preset payload shape and turns them into a map keyed
 * by strings, storing the behaviour as its enum name. The V1 path throws only when data, preset or
 * permissions is null; the V2 path parses the behaviour from a string.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.WaitingRoomType

data class WaitingRoomPermissions(
    val canAcceptRequests: Boolean,
    val behaviour: WaitingRoomType
) {
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canAcceptRequests" to canAcceptRequests,
            "behaviour" to behaviour.name,
        )
    }

    companion object {
        fun getPermissionsFromV1(userPresetData: UserPresetDataWrapper): WaitingRoomPermissions {
            if (userPresetData.data != null && userPresetData.data?.preset != null) {
                val permissions = userPresetData.data?.preset?.permissions
                if (permissions != null) {
                    return WaitingRoomPermissions(
                        permissions.acceptWaitingRequests ?: false,
                        permissions.waitingRoomType
                    )
                }
            }
            throw IllegalArgumentException("not sufficent data to build waiting permissions from v1 api")
        }

        fun getPermissionsFromV2(participantPreset: ParticipantPreset): WaitingRoomPermissions {
            return WaitingRoomPermissions(
                participantPreset.permissions.acceptWaitingRequests, WaitingRoomType.valueOf(
                    participantPreset.permissions.waitingRoomType
                )
            )
        }
    }
}
