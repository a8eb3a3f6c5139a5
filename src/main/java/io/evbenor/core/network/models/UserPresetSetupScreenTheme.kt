/*
 * Maps a JSON object whose is_enabled key fills a nullable flag, left null when the key is absent.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPresetSetupScreenTheme(
    @SerialName("is_enabled") var isEnabled: Boolean? = null
)
