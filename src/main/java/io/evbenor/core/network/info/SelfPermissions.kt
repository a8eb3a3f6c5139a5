/*
 * Groups a participant's own permissions into eight categories and builds them from either V1 or
 * V2 preset data. Each factory builds the miscellaneous group inline. Every other group comes from
 * that group's own V1 or V2 builder, which always receives the whole input object. toMap flattens
 * the groups into a string-keyed map of each group's own map.
 */
package io.evbenor.core.network.info

import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

data class SelfPermissions(
    val miscellaneous: MiscellaneousPermissions,
    val host: HostPermissions,
    val plugins: PluginPermissions,
    val polls: PollPermissions,
    val media: MediaPermissions,
    val chat: ChatPermissions,
    val waitingRoom: WaitingRoomPermissions,
    val liveStream: LiveStreamPermissions
) {
    /**
     * Returns a new HashMap, so iteration order does not follow declaration order. The live-stream
     * group is keyed "livestream" in lowercase, unlike the field name, and readers must look it up
     * by that key.
     */
    fun toMap(): MutableMap<String, Any> {
        return hashMapOf(
            "miscellaneous" to miscellaneous.toMap(),
            "media" to media.toMap(),
            "plugins" to plugins.toMap(),
            "polls" to polls.toMap(),
            "chat" to chat.toMap(),
            "host" to host.toMap(),
            "waitingRoom" to waitingRoom.toMap(),
            "livestream" to liveStream.toMap()
        )
    }

    companion object {
        fun getParticipantPermissionsFromV1(userPresetData: UserPresetDataWrapper): SelfPermissions {
            // Only the permissions block is checked here. Null display-name and hidden flags
            // become false; for example, a preset with hiddenParticipant absent yields
            // isHiddenParticipant = false. The other builders receive the full wrapper and read
            // their own paths.
            return userPresetData.data?.preset?.permissions?.let { permissions ->
                SelfPermissions(
                    miscellaneous = MiscellaneousPermissions(
                        canEditDisplayName = permissions.canEditDisplayName
                            ?: false,
                        isHiddenParticipant = permissions.hiddenParticipant
                            ?: false
                    ),
                    host = HostPermissions.getHostPermissionsFromV1(userPresetData),
                    plugins = PluginPermissions.getPluginPermissionsFromV1(userPresetData),
                    polls = PollPermissions.getPollPermissionsFromV1(userPresetData),
                    media = MediaPermissions.getMediaPermissionsFromV1(userPresetData),
                    chat = ChatPermissions.getChatPermissionsFromV1(userPresetData),
                    waitingRoom = WaitingRoomPermissions.getPermissionsFromV1(userPresetData),
                    liveStream = LiveStreamPermissions.getLiveStreamPermissionsFromV1(userPresetData)
                )
            } ?: run {
                // Reached when data, preset or permissions is null.
                throw IllegalArgumentException("not enough data to build participant permissions from v1")
            }
        }

        fun getParticipantPermissionsFromV2(participantPreset: ParticipantPreset): SelfPermissions {
            // The miscellaneous flags are passed by position, so they must stay in the
            // constructor's order: display-name editing first, hidden participant second.
            return SelfPermissions(
                miscellaneous = MiscellaneousPermissions(
                    participantPreset.permissions.canEditDisplayName,
                    participantPreset.permissions.hiddenParticipant),
                host = HostPermissions.getHostPermissionsFromV2(participantPreset),
                plugins = PluginPermissions.getPluginPermissionsFromV2(participantPreset),
                polls = PollPermissions.getPollPermissionsFromV2(participantPreset),
                media = MediaPermissions.getMediaPermissionsFromV2(participantPreset),
                chat = ChatPermissions.getChatPermissionsFromV2(participantPreset),
                waitingRoom = WaitingRoomPermissions.getPermissionsFromV2(participantPreset),
                liveStream = LiveStreamPermissions.getLiveStreamPermissionsFromV2(participantPreset)
            )
        }
    }
}
