/*
 * Holds a nullable logo string and four nullable boolean flags, mapped by kotlinx.serialization to
 * the JSON keys named in each SerialName.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Every property defaults to null, so JSON missing a key still decodes, leaving that field null
 * rather than false.
 */
@Serializable
data class UserPresetHeaderThemeElements(
    @SerialName("logo") var logo: String? = null,
    @SerialName("timer") var timer: Boolean? = null,
    @SerialName("title") var title: Boolean? = null,
    @SerialName("participant_count") var participantCount: Boolean? = null,
    @SerialName("change_layout") var changeLayout: Boolean? = null
)
