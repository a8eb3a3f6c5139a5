/*
 * Serializable model of a preset's video permissions.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as null; frameRate reads the frame_rate key.
 */
@Serializable
data class UserPresetVideoPermissions(val allow: Boolean? = null, val quality: String? = null, @SerialName("frame_rate") val frameRate: Int? = null)
