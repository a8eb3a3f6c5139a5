package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * v1 preset reply, {"data": {"preset": {...}}}; a missing level decodes as null.
 */
@Serializable
data class UserPresetDataWrapper(val data: UserPresetData? = null)
