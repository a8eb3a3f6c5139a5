/*
 * Defines the closed set of plugin socket messages. Each subclass fixes its event code from the
 * matching PluginsSocketEvent entry and carries only that event's fields. Because the class is
 * sealed, a when over PluginSocketMessage can cover every case without an else branch.
 */
package io.evbenor.core.plugins.socketservice

import kotlinx.serialization.json.JsonElement

/**
 * Callers never set event; each subclass supplies it. id defaults to null, and it stays null for
 * AddPlugin and RemovePlugin because they pass no id.
 */
sealed class PluginSocketMessage(val event: Int, open val id: String? = null) {
    data class AddPlugin(val pluginId: String, val enabledBy: String):
        PluginSocketMessage(PluginsSocketEvent.ADD_PLUGIN.id)
    data class RemovePlugin(val pluginId: String, val disabledBy: String):
        PluginSocketMessage(PluginsSocketEvent.REMOVE_PLUGIN.id)
    /**
     * Subclasses that take an id override it and also pass it to the base constructor, so both
     * return the same value.
     */
    data class CustomPluginEventToRoom (
        override val id: String? = null,
        val pluginId: String,
        val pluginData: JsonElement
    ): PluginSocketMessage(PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id, id)

    /**
     * Same fields as CustomPluginEventToRoom; only the event code differs.
     */
    data class CustomPluginEventToPeers (
        override val id: String? = null,
        val pluginId: String,
        val pluginData: JsonElement
    ): PluginSocketMessage(PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id, id)

    data class EnablePluginForRoom(
        override val id: String? = null,
        val pluginId: String,
        val enabledBy: String
    ) : PluginSocketMessage(PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id, id)

    data class DisablePluginForRoom(
        override val id: String? = null,
        val pluginId: String,
        val disabledBy: String
    ) : PluginSocketMessage(PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id, id)

    data class EnablePluginForPeers(
        override val id: String? = null,
        val pluginId: String,
        val enabledBy: String
    ) : PluginSocketMessage(PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id, id)

    data class DisablePluginForPeers(
        override val id: String? = null,
        val pluginId: String,
        val disabledBy: String
    ) : PluginSocketMessage(PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id, id)

    /**
     * The three key messages share a PluginStore payload and differ only by event code.
     */
    data class StoreInsertKeys(
        override val id: String? = null,
        val pluginStore: PluginStore
    ) : PluginSocketMessage(PluginsSocketEvent.STORE_INSERT_KEYS.id, id)

    data class StoreDeleteKeys(
        override val id: String? = null,
        val pluginStore: PluginStore
    ): PluginSocketMessage(PluginsSocketEvent.STORE_DELETE_KEYS.id, id)

    data class StoreGetKeys(
        override val id: String? = null,
        val pluginStore: PluginStore
    ): PluginSocketMessage(PluginsSocketEvent.STORE_GET_KEYS.id, id)

    /**
     * Names the store by plugin and store name instead of a PluginStore.
     */
    data class StoreDelete(
        override val id: String? = null,
        val pluginId: String,
        val storeName: String
    ): PluginSocketMessage(PluginsSocketEvent.STORE_DELETE.id, id)
}
