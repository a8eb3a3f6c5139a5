/*
 * Holds a user preset's permission settings as decoded from JSON by kotlinx.serialization, with
 * each property bound to its snake_case key through SerialName rather than its Kotlin name. Nested
 * groups for plugins, polls, produce and chat are decoded into their own model types.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except waitingRoomType defaults to null, so a key that is absent from the payload
 * decodes as null rather than false, and callers can tell "not sent" apart from an explicit false.
 * waitingRoomType has no default and a non-null type, so a payload that omits it or sends null
 * fails to decode.
 */
@Serializable
data class UserPresetPermissionsModel(
    @SerialName("view_type")
    val viewType: String? = null,

    @SerialName("accept_waiting_requests")
    val acceptWaitingRequests: Boolean? = null,

    @SerialName("request_produce")
    val requestProduce: Boolean? = null,

    @SerialName("can_allow_participant_screensharing")
    val canAllowParticipantScreensharing: Boolean? = null,

    @SerialName("can_allow_participant_audio")
    val canDisableParticipantAudio: Boolean? = null,

    @SerialName("can_allow_participant_video")
    val canDisableParticipantVideo: Boolean? = null,

    @SerialName("request_kick_participant")
    val requestKickParticipant: Boolean? = null,

    @SerialName("kick_participant")
    val kickParticipant: Boolean? = null,

    @SerialName("pin_participant")
    val pinParticipant: Boolean? = null,

    @SerialName("can_record")
    val canRecord: Boolean? = null,

    @SerialName("waiting_room_type")
    val waitingRoomType: WaitingRoomType,

    @SerialName("plugins")
    val plugins: UserPresetPluginPermissions? = null,

    @SerialName("polls")
    val polls: UserPresetPollsPermissions? = null,

    @SerialName("produce")
    val produce: UserPresetProducePermissions? = null,

    @SerialName("chat")
    val chat: UserPresetChatPermissionProps? = null,

    @SerialName("reactions")
    val reactions: Boolean? = null,

    @SerialName("hidden_participant")
    val hiddenParticipant: Boolean? = null,

    @SerialName("show_participant_list")
    val showParticipantList: Boolean? = null,

    @SerialName("can_change_participant_role")
    val canChangeParticipantRole: Boolean? = null,

    @SerialName("can_change_theme")
    val canChangeTheme: Boolean? = null,

    @SerialName("can_present")
    val canPresent: Boolean? = null,

    @SerialName("accept_present_requests")
    val acceptPresentRequests: Boolean? = null,

    @SerialName("can_edit_display_name")
    val canEditDisplayName: Boolean? = null,

    @SerialName("is_recorder")
    val isRecorder: Boolean? = null

)
