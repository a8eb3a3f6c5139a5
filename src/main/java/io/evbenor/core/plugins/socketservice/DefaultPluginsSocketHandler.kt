/*
 * Sends plugin operations to the socket service under each event's numeric id, and turns the
 * server's pushes for those same ids back into typed messages. Each operation encodes a request
 * message and goes through send, which passes an optional message id so that a push can be matched
 * to the request that caused it. Store operations share sendStore, which wraps their keys in one
 * PluginStoreKeys. Only getActivePlugins waits for a direct reply. listenToPluginSocketMessages
 * registers one listener on every other event while collected and decodes each push through
 * toPluginSocketMessage.
 */
package io.evbenor.core.plugins.socketservice

import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.plugins.socketservice.PluginsSocketHandler.ActivePlugin
import io.evbenor.core.plugins.socketservice.PluginsSocketHandler.PluginStoreKeyEntry
import io.evbenor.core.plugins.socketservice.PluginsSocketEvent.*
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import socket.plugin.AddPluginRequest
import socket.plugin.CustomPluginEvent
import socket.plugin.GetPluginsResponse
import socket.plugin.PluginRequest
import socket.plugin.PluginResponse
import socket.plugin.PluginStoreKey
import socket.plugin.PluginStoreKeys

/**
 * Plugin operations over the socket service, each under its [PluginsSocketEvent] id. The server
 * answers an operation by pushing the same event (with the request's message id) to the peers it
 * concerns; those pushes become the [PluginSocketMessage]s of [listenToPluginSocketMessages].
 */
internal class DefaultPluginsSocketHandler(private val socketService: SocketService) : PluginsSocketHandler {

    /**
     * addPlugin and removePlugin pass no message id, so send's default of null is used.
     */
    override suspend fun addPlugin(pluginId: String, staggered: Boolean) =
        send(ADD_PLUGIN, AddPluginRequest(plugin_id = pluginId, staggered = staggered).encode())

    override suspend fun removePlugin(pluginId: String) =
        send(REMOVE_PLUGIN, PluginRequest(plugin_id = pluginId).encode())

    /**
     * No reply (socket not connected) counts as no active plugins.
     */
    override suspend fun getActivePlugins(): List<ActivePlugin> {
        val reply = socketService.requestResponse(GET_PLUGINS.id, null) ?: return emptyList()
        // Each server entry becomes an ActivePlugin of plugin id and enabling peer, in the
        // server's order.
        return GetPluginsResponse.ADAPTER.decode(reply).plugins.map { ActivePlugin(it.plugin_id, it.enabled_by) }
    }

    /**
     * data travels as JSON text and json parses it back on the receiving side, so a JsonNull is
     * sent as "null" and arrives again as JsonNull.
     */
    override suspend fun sendCustomPluginEventToRoom(pluginId: String, data: JsonElement, messageId: String?) =
        send(CUSTOM_PLUGIN_EVENT_TO_ROOM, CustomPluginEvent(plugin_id = pluginId, plugin_data = data.toString()).encode(), messageId)

    /**
     * Same payload as the room-wide event, plus peer_ids naming the recipients.
     */
    override suspend fun sendCustomPluginEventToPeers(
        pluginId: String,
        peerIds: List<String>,
        data: JsonElement,
        messageId: String?
    ) = send(
        CUSTOM_PLUGIN_EVENT_TO_PEERS,
        CustomPluginEvent(plugin_id = pluginId, peer_ids = peerIds, plugin_data = data.toString()).encode(),
        messageId
    )

    override suspend fun enablePluginForRoom(pluginId: String, messageId: String?) =
        send(ENABLE_PLUGIN_FOR_ROOM, PluginRequest(plugin_id = pluginId).encode(), messageId)

    override suspend fun disablePluginForRoom(pluginId: String, messageId: String?) =
        send(DISABLE_PLUGIN_FOR_ROOM, PluginRequest(plugin_id = pluginId).encode(), messageId)

    /**
     * The peer variants reuse PluginRequest and add peer_ids, so one request message serves both
     * enable and disable.
     */
    override suspend fun enablePluginForPeers(pluginId: String, peerIds: List<String>, messageId: String?) =
        send(ENABLE_PLUGIN_FOR_PEERS, PluginRequest(plugin_id = pluginId, peer_ids = peerIds).encode(), messageId)

    override suspend fun disablePluginForPeers(pluginId: String, peerIds: List<String>, messageId: String?) =
        send(DISABLE_PLUGIN_FOR_PEERS, PluginRequest(plugin_id = pluginId, peer_ids = peerIds).encode(), messageId)

    /**
     * A null payload stays null in the encoded key. For example, key "score" with payload 5 is
     * sent as payload text "5".
     */
    override suspend fun storeInsertKeys(
        pluginId: String,
        store: String,
        insertKeys: List<PluginStoreKeyEntry>,
        messageId: String?
    ) = sendStore(STORE_INSERT_KEYS, pluginId, store, insertKeys.map { PluginStoreKey(key = it.key, payload = it.payload?.toString()) }, messageId)

    /**
     * Get and delete requests set only the key of each PluginStoreKey.
     */
    override suspend fun storeGetKeys(pluginId: String, store: String, getKeys: List<String>, messageId: String?) =
        sendStore(STORE_GET_KEYS, pluginId, store, getKeys.map { PluginStoreKey(key = it) }, messageId)

    override suspend fun storeDeleteKeys(pluginId: String, store: String, deleteKeys: List<String>, messageId: String?) =
        sendStore(STORE_DELETE_KEYS, pluginId, store, deleteKeys.map { PluginStoreKey(key = it) }, messageId)

    /**
     * Deleting a whole store sends an empty key list. Its push decodes to StoreDelete with only
     * the plugin and store names.
     */
    override suspend fun deleteStore(pluginId: String, store: String, messageId: String?) =
        sendStore(STORE_DELETE, pluginId, store, emptyList(), messageId)

    /**
     * Subscribes to every plugin event while collected; a push that does not decode is logged and
     * dropped.
     */
    override fun listenToPluginSocketMessages(): Flow<PluginSocketMessage> = callbackFlow {
        // One listener instance serves all subscribed events, so that the same instance can be
        // passed to unsubscribe in awaitClose.
        val listener = object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                try {
                    // A null payload is decoded as an empty byte array. Events this class does not
                    // map give null and are not sent. buffer(Channel.UNLIMITED) makes the channel
                    // unbounded, so trySend does not drop a push for lack of room.
                    toPluginSocketMessage(event, eventId, payload ?: ByteArray(0))?.let { trySend(it) }
                } catch (e: Exception) {
                    DyteLogger.error("PluginsSocketHandler::plugin_message_decode_failed", e)
                }
            }
        }
        // GET_PLUGINS is used here only through requestResponse, so it is not subscribed.
        val events = PluginsSocketEvent.entries - GET_PLUGINS
        events.forEach { socketService.subscribe(it.id, listener) }
        // The flow stays open until collection is cancelled, then the listener is removed from
        // every event it was added to.
        awaitClose { events.forEach { socketService.unsubscribe(it.id, listener) } }
    }.buffer(Channel.UNLIMITED)

    private suspend fun send(event: PluginsSocketEvent, payload: ByteArray, messageId: String? = null) {
        socketService.send(event.id, payload, messageId)
    }

    private suspend fun sendStore(
        event: PluginsSocketEvent,
        pluginId: String,
        store: String,
        keys: List<PluginStoreKey>,
        messageId: String?
    ) = send(event, PluginStoreKeys(plugin_id = pluginId, store_name = store, keys = keys).encode(), messageId)

    /**
     * The local decoders run only in the matching branch. A payload of the wrong shape throws, and
     * the listener catches and logs it.
     */
    private fun toPluginSocketMessage(event: Int, id: String?, payload: ByteArray): PluginSocketMessage? {
        fun plugin() = PluginResponse.ADAPTER.decode(payload)
        fun custom() = CustomPluginEvent.ADAPTER.decode(payload)
        fun store() = PluginStoreKeys.ADAPTER.decode(payload)
        return when (event) {
            // ADD_PLUGIN and REMOVE_PLUGIN messages carry no message id, unlike every other push.
            ADD_PLUGIN.id -> plugin().let { PluginSocketMessage.AddPlugin(it.plugin_id, it.enabled_by) }
            REMOVE_PLUGIN.id -> plugin().let { PluginSocketMessage.RemovePlugin(it.plugin_id, it.disabled_by) }
            ENABLE_PLUGIN_FOR_ROOM.id ->
                plugin().let { PluginSocketMessage.EnablePluginForRoom(id, it.plugin_id, it.enabled_by) }
            DISABLE_PLUGIN_FOR_ROOM.id ->
                plugin().let { PluginSocketMessage.DisablePluginForRoom(id, it.plugin_id, it.disabled_by) }
            ENABLE_PLUGIN_FOR_PEERS.id ->
                plugin().let { PluginSocketMessage.EnablePluginForPeers(id, it.plugin_id, it.enabled_by) }
            DISABLE_PLUGIN_FOR_PEERS.id ->
                plugin().let { PluginSocketMessage.DisablePluginForPeers(id, it.plugin_id, it.disabled_by) }
            CUSTOM_PLUGIN_EVENT_TO_ROOM.id ->
                custom().let { PluginSocketMessage.CustomPluginEventToRoom(id, it.plugin_id, json(it.plugin_data)) }
            CUSTOM_PLUGIN_EVENT_TO_PEERS.id ->
                custom().let { PluginSocketMessage.CustomPluginEventToPeers(id, it.plugin_id, json(it.plugin_data)) }
            // Store pushes keep each key's timestamp and peer id alongside its parsed payload.
            STORE_INSERT_KEYS.id -> PluginSocketMessage.StoreInsertKeys(id, store().toPluginStore())
            STORE_GET_KEYS.id -> PluginSocketMessage.StoreGetKeys(id, store().toPluginStore())
            STORE_DELETE_KEYS.id -> PluginSocketMessage.StoreDeleteKeys(id, store().toPluginStore())
            // Any keys in a STORE_DELETE push are ignored.
            STORE_DELETE.id -> store().let { PluginSocketMessage.StoreDelete(id, it.plugin_id, it.store_name) }
            else -> null
        }
    }

    private fun PluginStoreKeys.toPluginStore() = PluginStore(
        plugin_id,
        store_name,
        keys.map { PluginStore.PluginStoreItem(it.timestamp, it.peer_id, it.key, json(it.payload)) }
    )

    /**
     * Null or empty text becomes JsonNull instead of a parse error; any other text that is not
     * valid JSON throws.
     */
    private fun json(text: String?): JsonElement =
        if (text.isNullOrEmpty()) JsonNull else Json.parseToJsonElement(text)
}
