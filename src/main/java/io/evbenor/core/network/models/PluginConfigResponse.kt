/*
 * Holds a plugin's configuration as decoded from network data by kotlinx.serialization.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Only views and contentScript have defaults, so input without those keys still decodes, giving an
 * empty map and null.
 */
@Serializable
internal data class PluginConfigResponse(
    val name: String,
    val pluginId: String,
    val version: String,
    val description: String,
    val author: String?,
    val repository: String?,
    val tags: Array<String>,
    val picture: String,
    val url: String?,
    val files: PluginFiles,
    val views: Map<String, PluginView> = emptyMap(),
    val contentScript: String? = null,
)
