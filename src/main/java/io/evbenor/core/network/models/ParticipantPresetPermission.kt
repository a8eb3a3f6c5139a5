/*
 * Holds one participant preset's permissions as decoded from JSON by kotlinx.serialization:
 * top-level boolean flags and a waiting-room type string, plus nested plugin, poll, media and chat
 * presets.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParticipantPresetPermission(
    @SerialName("accept_waiting_requests") val acceptWaitingRequests: Boolean,
    @SerialName("disable_participant_audio") val disableParticipantAudio: Boolean,
    @SerialName("disable_participant_screensharing") val disableParticipantScreenSharing: Boolean,
    @SerialName("disable_participant_video") val disableParticipantVideo: Boolean,
    @SerialName("kick_participant") val kickParticipant: Boolean,
    @SerialName("pin_participant") val pinParticipant: Boolean,
    @SerialName("can_record") val canRecord: Boolean,
    @SerialName("waiting_room_type") val waitingRoomType: String,
    val plugins: ParticipantPluginPreset,
    val polls: ParticipantPollPreset,
    val media: ParticipantMediaPreset,
    val chat: ParticipantChatPreset,
    @SerialName("hidden_participant") val hiddenParticipant: Boolean,
    @SerialName("show_participant_list") val showParticipantList: Boolean,
    @SerialName("can_edit_display_name") val canEditDisplayName: Boolean,
    @SerialName("can_accept_production_requests") val canAcceptProductionRequests: Boolean,
    @SerialName("can_livestream") val canLiveStream: Boolean,
)
