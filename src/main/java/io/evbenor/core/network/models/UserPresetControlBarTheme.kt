/*
 * Holds a user preset's control bar theme: an optional enabled flag and optional element settings,
 * mapped to snake_case JSON keys.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both properties default to null, so kotlinx.serialization can decode JSON that omits either key.
 */
@Serializable
data class UserPresetControlBarTheme(
    @SerialName("is_enabled")
    var isEnabled: Boolean? = null,
    @SerialName("elements")
    var elements: UserPresetControlBarThemeElements? = null
)
