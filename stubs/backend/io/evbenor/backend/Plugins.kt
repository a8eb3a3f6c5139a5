// Stands in for the meeting backend's plugin state: which catalogue plugins are active in a room,
// who may start and close them, the per-user plugin token the REST API hands out, and the
// socket-service events that plugin pages send through the SDK (custom events, enable and
// disable, and each plugin's key-value stores in the room).
package io.evbenor.backend

import java.util.Base64
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okio.ByteString
import socket.plugin.CustomPluginEvent
import socket.plugin.PluginRequest
import socket.plugin.PluginResponse
import socket.plugin.PluginStoreKey
import socket.plugin.PluginStoreKeys

/** A catalogue plugin active in a room, with the user id of the peer that activated it. */
class RoomPlugin(val id: String, val enabledBy: String, val staggered: Boolean) {
    /** The plugin's stores in the room by name, each its items by key in the order written. */
    val stores = java.util.concurrent.ConcurrentHashMap<String, MutableMap<String, PluginStoreKey>>()
}

internal fun MeetingBackend.inCatalogue(pluginId: String?) =
    plugins.any { it["id"]?.jsonPrimitive?.contentOrNull == pluginId }

/** Activates [pluginId] for [peer]'s room: null when the peer is no host or the plugin is unknown. */
internal fun MeetingBackend.activatePlugin(peer: Peer, pluginId: String?, staggered: Boolean): RoomPlugin? {
    if (!peer.participant.preset.host || pluginId == null || !inCatalogue(pluginId)) return null
    return peer.participant.room.plugins.computeIfAbsent(pluginId) { RoomPlugin(it, peer.participant.userId, staggered) }
}

/** Deactivates [pluginId] in [peer]'s room: null when the peer is no host or the plugin is not active. */
internal fun deactivatePlugin(peer: Peer, pluginId: String?): RoomPlugin? =
    if (!peer.participant.preset.host || pluginId == null) null else peer.participant.room.plugins.remove(pluginId)

/** The token a participant's plugin page authenticates with: signed for that plugin, user and room. */
internal fun MeetingBackend.pluginToken(p: Participant, pluginId: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(sign("plugin:$pluginId:${p.userId}:${p.room.name}"))

private const val PLUGINS = 2 shl 16
private const val ENABLE_PLUGIN_FOR_ROOM = PLUGINS + 2
private const val DISABLE_PLUGIN_FOR_PEERS = PLUGINS + 3
private const val ENABLE_PLUGIN_FOR_PEERS = PLUGINS + 4
private const val DISABLE_PLUGIN_FOR_ROOM = PLUGINS + 5
private const val CUSTOM_PLUGIN_EVENT_TO_ROOM = PLUGINS + 7
private const val CUSTOM_PLUGIN_EVENT_TO_PEERS = PLUGINS + 8
private const val STORE_INSERT_KEYS = PLUGINS + 9
private const val STORE_GET_KEYS = PLUGINS + 10
private const val STORE_DELETE_KEYS = PLUGINS + 11
private const val STORE_DELETE = PLUGINS + 12

/** Socket-service events of plugin pages. */
internal val SOCKET_SERVICE_PLUGIN_MESSAGES = setOf(
    ENABLE_PLUGIN_FOR_ROOM, DISABLE_PLUGIN_FOR_PEERS, ENABLE_PLUGIN_FOR_PEERS, DISABLE_PLUGIN_FOR_ROOM,
    CUSTOM_PLUGIN_EVENT_TO_ROOM, CUSTOM_PLUGIN_EVENT_TO_PEERS, STORE_INSERT_KEYS, STORE_GET_KEYS, STORE_DELETE_KEYS, STORE_DELETE,
)

/**
 * One plugin-page event from [from], for a plugin active in the room (others are dropped). The
 * answer is the same event with the request's message [id], pushed to the peers it concerns (the
 * room, or the listed peers) and to the sender; a store read is answered to the sender alone.
 */
internal fun SocketService.pluginMessage(from: Peer, room: Room, event: Int, id: String, payload: ByteString): ByteArray? {
    fun answer(peers: List<Peer>, body: ByteArray) = (peers + from).distinct().forEach { push(it, event, body, id) }
    fun listed(ids: List<String>) = room.joinedPeers().filter { it.id in ids }
    when (event) {
        CUSTOM_PLUGIN_EVENT_TO_ROOM, CUSTOM_PLUGIN_EVENT_TO_PEERS -> {
            val request = CustomPluginEvent.ADAPTER.decode(payload)
            if (!room.plugins.containsKey(request.plugin_id)) return null
            val body = CustomPluginEvent(request.plugin_id, plugin_data = request.plugin_data).encode()
            answer(if (event == CUSTOM_PLUGIN_EVENT_TO_ROOM) room.joinedPeers() else listed(request.peer_ids), body)
        }
        ENABLE_PLUGIN_FOR_ROOM, DISABLE_PLUGIN_FOR_ROOM, ENABLE_PLUGIN_FOR_PEERS, DISABLE_PLUGIN_FOR_PEERS -> {
            val request = PluginRequest.ADAPTER.decode(payload)
            if (!room.plugins.containsKey(request.plugin_id)) return null
            val by = from.participant.userId
            val body = if (event == ENABLE_PLUGIN_FOR_ROOM || event == ENABLE_PLUGIN_FOR_PEERS) PluginResponse(request.plugin_id, enabled_by = by)
                else PluginResponse(request.plugin_id, disabled_by = by)
            answer(if (event == ENABLE_PLUGIN_FOR_ROOM || event == DISABLE_PLUGIN_FOR_ROOM) room.joinedPeers() else listed(request.peer_ids), body.encode())
        }
        else -> {
            val request = PluginStoreKeys.ADAPTER.decode(payload)
            val plugin = room.plugins[request.plugin_id] ?: return null
            val store = plugin.stores.getOrPut(request.store_name) { LinkedHashMap() }
            val written = PluginStoreKey(timestamp = java.time.Instant.now().toString(), peer_id = from.id)
            val items = when (event) {
                STORE_INSERT_KEYS -> request.keys.map { key -> written.copy(key = key.key, payload = key.payload).also { store[it.key] = it } }
                // No keys reads the whole store.
                STORE_GET_KEYS -> return request.copy(keys = if (request.keys.isEmpty()) store.values.toList()
                    else request.keys.mapNotNull { store[it.key] }).encode()
                STORE_DELETE_KEYS -> request.keys.mapNotNull { store.remove(it.key) }.map { written.copy(key = it.key) }
                else -> emptyList<PluginStoreKey>().also { plugin.stores.remove(request.store_name) }
            }
            answer(room.joinedPeers(), request.copy(keys = items).encode())
        }
    }
    return null
}
