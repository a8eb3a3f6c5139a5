/*
 * Decodes poll permission flags from JSON, mapping snake_case keys to these properties.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys stay null, which differs from an explicit false.
 */
@Serializable
data class UserPresetPollsPermissions(
    @SerialName("can_create") val canCreate: Boolean? = null,
    @SerialName("can_vote") val canVote: Boolean? = null,
    @SerialName("can_view") val canView: Boolean? = null,
)
