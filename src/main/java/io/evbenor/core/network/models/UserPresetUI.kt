/*
 * Serializable UI model; "design_tokens" must be present because designTokens has no default.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPresetUI(
    @SerialName("design_tokens")
    val designTokens: UserPresetDesignToken,
)
