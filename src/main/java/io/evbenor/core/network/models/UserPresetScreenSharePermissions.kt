/*
 * Serializable screen-share settings whose nullable fields default to null; frameRate uses the
 * serial name frame_rate.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPresetScreenSharePermissions(

    val allow: Boolean? = null,
    val quality: String? = null,
    @SerialName("frame_rate") val frameRate: Int? =null,

    )
