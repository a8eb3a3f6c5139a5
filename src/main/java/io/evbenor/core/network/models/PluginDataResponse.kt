package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * One plugin of the catalogue; the property names are the JSON keys.
 */
@Serializable
data class PluginDataResponse(
    val id: String,
    val name: String,
    val description: String,
    val picture: String,
    val private: Boolean,
    val staggered: Boolean,
    val baseURL: String
)
