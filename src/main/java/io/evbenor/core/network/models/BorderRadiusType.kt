/*
 * Serializable border corner styles, each read and written as the string given in its SerialName.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BorderRadiusType {
    @SerialName("rounded")
    ROUNDED,

    @SerialName("sharp")
    SHARP,

    @SerialName("extra-rounded")
    EXTRA_ROUNDED,

    @SerialName("circular")
    CIRCULAR
}
