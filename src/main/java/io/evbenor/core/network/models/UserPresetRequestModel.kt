/*
 * Serializable request body for a user preset, with every field nullable and defaulting to null.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserPresetRequestModel(
    val authToken: String? = null,
    val clientType: String? = null,
    val roomName: String? = null,
    val version: String? = null
)
