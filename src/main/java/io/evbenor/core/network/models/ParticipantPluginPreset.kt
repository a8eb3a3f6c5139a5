/*
 * Holds two boolean flags decoded from required snake_case keys can_close and can_start.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParticipantPluginPreset(
    @SerialName("can_close")
    val canClose: Boolean,
    @SerialName("can_start")
    val canStart: Boolean,
)
