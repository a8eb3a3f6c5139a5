/*
 * Decodes and encodes a set of design color values with kotlinx.serialization, mapping snake_case
 * JSON keys onto camelCase properties.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any of the eight keys is missing.
 */
@Serializable
data class UserPresetDesignColors(
    val brand: Map<String, String>,
    val background: Map<String, String>,
    val danger: String,
    val text: String,
    @SerialName("text_on_brand") val textOnBrand: String,
    val success: String,
    @SerialName("video_bg") val videoBg: String,
    val warning: String
)
