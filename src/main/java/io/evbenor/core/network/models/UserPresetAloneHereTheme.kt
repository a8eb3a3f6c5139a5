/*
 * Serializable model reading the serialized key is_enabled into a nullable flag that stays null
 * when the key is absent.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UserPresetAloneHereTheme(
    @SerialName("is_enabled")
    var isEnabled: Boolean? = null,
)
