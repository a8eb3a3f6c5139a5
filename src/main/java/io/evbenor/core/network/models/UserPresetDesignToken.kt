/*
 * Describes a user preset's design tokens as a serializable model, mapping three properties to
 * snake_case JSON keys.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The theme and colors properties carry no SerialName, so by default their Kotlin names serve as
 * the JSON keys.
 */
@Serializable
data class UserPresetDesignToken(
    @SerialName("border_radius") val borderRadius: BorderRadiusType,
    @SerialName("border_width") val borderWidth: BorderWidthType,
    @SerialName("spacing_base") val spacingBase: Int,
    val theme: String,
    val colors: UserPresetDesignColors,
)
