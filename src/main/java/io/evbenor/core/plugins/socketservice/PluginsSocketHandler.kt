/*
 * Declares the suspend operations that manage plugins over the socket, along with a Flow of
 * incoming plugin socket messages. These operations add and remove plugins, list the active ones,
 * and enable or disable plugins for the whole room or for chosen peers. They also send custom
 * plugin events and edit plugin key stores.
 */
package io.evbenor.core.plugins.socketservice

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement

internal interface PluginsSocketHandler {

    suspend fun addPlugin(pluginId: String, staggered: Boolean)

    suspend fun removePlugin(pluginId: String)

    suspend fun getActivePlugins(): List<ActivePlugin>

    /**
     * messageId is nullable here and in every later send, enable, disable and store call, so
     * callers may leave it out.
     */
    suspend fun sendCustomPluginEventToRoom(pluginId: String, data: JsonElement, messageId: String?)

    suspend fun sendCustomPluginEventToPeers(
        pluginId: String,
        peerIds: List<String>,
        data: JsonElement,
        messageId: String?
    )

    suspend fun enablePluginForRoom(pluginId: String, messageId: String?)

    suspend fun disablePluginForRoom(pluginId: String, messageId: String?)

    suspend fun enablePluginForPeers(pluginId: String, peerIds: List<String>, messageId: String?)

    suspend fun disablePluginForPeers(
        pluginId: String,
        peerIds: List<String>,
        messageId: String?
    )

    suspend fun storeInsertKeys(
        pluginId: String,
        store: String,
        insertKeys: List<PluginStoreKeyEntry>,
        messageId: String?
    )

    suspend fun storeGetKeys(pluginId: String, store: String, getKeys: List<String>, messageId: String?)

    suspend fun storeDeleteKeys(pluginId: String, store: String, deleteKeys: List<String>, messageId: String?)

    suspend fun deleteStore(pluginId: String, store: String, messageId: String?)

    /**
     * This is not a suspend call; it returns a Flow that callers collect to receive plugin socket
     * messages.
     */
    fun listenToPluginSocketMessages(): Flow<PluginSocketMessage>

    data class ActivePlugin(
        val id: String,
        val enabledBy: String
    )

    /**
     * payload is nullable, so an entry can carry a key with no JSON value.
     */
    data class PluginStoreKeyEntry(
        val key: String,
        val payload: JsonElement?
    )
}
