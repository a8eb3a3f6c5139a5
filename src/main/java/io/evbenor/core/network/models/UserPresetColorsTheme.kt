/*
 * Models a color theme decoded with kotlinx.serialization, where four keys accept any JSON value
 * while text and videoBackground must be strings.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property defaults to null, so a missing key decodes as null instead of failing, and
 * JsonElement fields keep raw JSON for callers to interpret.
 */
@Serializable
data class UserPresetColorsTheme(
    @SerialName("primary")
    var primary: JsonElement? = null,
    @SerialName("secondary")
    var secondary: JsonElement? = null,
    @SerialName("text")
    var text: String? = null,
    @SerialName("background")
    var background: JsonElement? = null,
    @SerialName("textPrimary")
    var textPrimary: JsonElement? = null,
    @SerialName("videoBackground")
    var videoBackground: String? = null,
)
