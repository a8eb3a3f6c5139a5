/*
 * Serializable header theme: an enabled flag, read from the key is_enabled, plus element settings.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
 data class UserPresetHeaderTheme (

    @SerialName("is_enabled")
    var isEnabled: Boolean? = null,
    var elements: UserPresetHeaderThemeElements? = null
)
