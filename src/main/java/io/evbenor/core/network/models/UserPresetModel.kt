/*
 * Describes a user preset for kotlinx serialization, where every field is nullable and defaults to
 * null.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input decode as null, and presetName is read from and written to
 * "preset_name".
 */
@Serializable
data class UserPresetModel(
    val permissions: UserPresetPermissionsModel? = null,
    val theme: UserPresetThemeModel? = null,
    val version: String? = null,
    @SerialName("preset_name")
    val presetName: String? = null,
    val ui: UserPresetUI? = null,
)
