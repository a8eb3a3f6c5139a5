/*
 * Serializable model of a preset's waiting-room theme toggles.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Mutable fields stay null when their snake_case keys are absent.
 */
@Serializable
data class UserPresetWaitingRoomTheme(
    @SerialName("is_enabled") var isEnabled: Boolean? = null,
    @SerialName("enable_preview") var enablePreview: Boolean? = null
)
