package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * The v2 preset of a participant; every part is required.
 */
@Serializable
data class ParticipantPreset(
    val name: String,
    val config: ParticipantPresetConfig,
    val permissions: ParticipantPresetPermission,
    val ui: UserPresetUI
)
