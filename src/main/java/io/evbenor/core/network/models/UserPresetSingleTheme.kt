/*
 * Maps a JSON object with maxVideoCount and videoFit keys; either key may be omitted, leaving its
 * field null.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPresetSingleTheme(
    @SerialName("maxVideoCount") var maxVideoCount: Int? = null,
    @SerialName("videoFit") var videoFit: String? = null
)
