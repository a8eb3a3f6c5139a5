package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON uses snake_case keys; all three flags are required.
 */
@Serializable
data class ParticipantPollPreset(
    @SerialName("can_create") val canCreate: Boolean,
    @SerialName("can_vote") val canVote: Boolean,
    @SerialName("can_view") val canView: Boolean,
)
