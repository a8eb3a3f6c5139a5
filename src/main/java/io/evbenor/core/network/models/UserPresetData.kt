package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Holds the v1 preset under "preset".
 */
@Serializable
data class UserPresetData(val preset: UserPresetModel? = null)
