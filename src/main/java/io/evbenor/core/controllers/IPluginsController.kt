/*
 * Plugin state and traffic: all plugins and the active ones, enable and disable pushes from the
 * socket, plugin socket events by type, messages from a plugin web view, activation and
 * deactivation, the room state, and file requests.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.json.JsonObject

internal interface IPluginsController {
    val allPlugins: List<DytePlugin>
    val activePlugins: List<DytePlugin>
    /**
     * Enabling suspends, while disabling and socket events don't.
     */
    suspend fun onEnablePlugin(payload: WebSocketPluginEnabled)
    fun onDisablePlugin(payload: WebSocketPluginDisabled)
    fun onPluginSocketEvent(type: String, payload: WebSocketPluginEvent)
    suspend fun onPluginWebViewMessage(pluginId: String, message: JsonObject)
    suspend fun activatePlugin(plugin: DytePlugin)
    suspend fun deactivatePlugin(plugin: DytePlugin)
    suspend fun handleRoomState(roomState: WebSocketRoomStateModel)
    fun onPluginFileRequest(plugin: DytePlugin)
}
