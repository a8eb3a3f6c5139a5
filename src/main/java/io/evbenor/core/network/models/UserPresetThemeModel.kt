/*
 * Serializable theme model whose optional "grid" key decodes to null when absent.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPresetThemeModel(
    @SerialName("grid")
    var grid: UserPresetGridTheme? = null,
)
