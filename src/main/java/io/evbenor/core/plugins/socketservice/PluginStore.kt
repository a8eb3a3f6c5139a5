/*
 * Models a plugin's named store as a flat list of entries.
 */
package io.evbenor.core.plugins.socketservice

import kotlinx.serialization.json.JsonElement

public data class PluginStore(
    val pluginId: String,
    val storeName: String,
    val storeItems: List<PluginStoreItem>,
) {
    /**
     * Each entry pairs a key and its JSON payload with a peer id and a timestamp kept as a string.
     */
    public data class PluginStoreItem(
        val timestamp: String,
        val peerId: String,
        val key: String,
        val payload: JsonElement
    )
}
