/*
 * Keeps the meeting's plugin catalogue and the subset enabled on this device, and relays messages
 * between each plugin's web view and the meeting socket. init fills the catalogue from the API
 * client. Socket enable and disable events, and room-state snapshots, move catalogue entries into
 * or out of the active map; enabling first fetches a plugin auth token and builds a launch URL.
 * Web-view messages are routed by their "type" field: some are answered from a freshly requested
 * room state, others are sent over the socket and the reply is handed back to the same plugin.
 * Delivery goes only to plugins in the active map, and a plugin can enter that map only after init
 * has put it in the catalogue.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.network.models.PluginAuthResponse
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.outbound.RoomState
import io.evbenor.core.socket.events.payloadmodel.outbound.RoomStatePlugin
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import io.ktor.http.URLBuilder
import io.ktor.http.set
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal class PluginsController(val controllerContainer: IControllerContainer) : IPluginsController {

    /**
     * Catalogue keyed by plugin id, filled only by init; shown code never removes entries, so it
     * also holds plugins that are not running.
     */
    private val _allPlugins = mutableMapOf<String, DytePlugin>()
    /**
     * Returns a new list on each read, so callers get a snapshot that later map changes do not
     * alter.
     */
    override val allPlugins: List<DytePlugin>
        get() = _allPlugins.values.toList()

    /**
     * Plugins enabled on this device, keyed by id. An entry is added only after enableLocal
     * returned normally and is removed in onDisablePlugin.
     */
    private val _activePlugins = mutableMapOf<String, DytePlugin>()
    override val activePlugins: List<DytePlugin>
        get() = _activePlugins.values.toList()

    /**
     * Ignores payloads missing an id or an enabler, and plugins already running. OnPluginEnabled
     * fires only if the plugin ended up active, so an unknown id or a failed authorisation
     * produces no event.
     */
    override suspend fun onEnablePlugin(payload: WebSocketPluginEnabled) {
        if (payload.id == null || payload.enabledBy == null)
            return

        _activePlugins[payload.id]?.let {
            if (it.isActive)
                return
        }

        enablePluginForLocalUser(payload.id!!, payload.enabledBy!!)

        // The map is read again because enablePluginForLocalUser reports no result; the plugin's
        // presence here is the only sign that enabling succeeded.
        _activePlugins[payload.id]?.let {
            if (it.isActive) {
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnPluginEnabled(
                        it
                    )
                )
            }
        }
    }

    /**
     * Unknown or inactive ids are ignored. The plugin is shut down locally and removed from the
     * active map before listeners hear of it.
     */
    override fun onDisablePlugin(payload: WebSocketPluginDisabled) {
        val plugin = _activePlugins[payload.id] ?: return
        plugin.disableLocal()
        _activePlugins.remove(plugin.id)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPluginDisabled(plugin))
    }

    /**
     * The target plugin comes from the "id" field inside the payload; events without one are
     * dropped. For example, type "x" with payload {"id":"p1","v":1} is delivered to p1 as
     * {"type":"x","payload":{"id":"p1","v":1}}.
     */
    override fun onPluginSocketEvent(type: String, payload: WebSocketPluginEvent) {
        payload.payload["id"]?.jsonPrimitive?.content?.let {
            val pluginPayload = buildJsonObject {
                put("type", type)
                put("payload", payload.payload)
            }
            submitEventToPlugin(it, pluginPayload)
        }
    }

    /**
     * Dispatches on the message's "type" string; "pluginEventToParent" and any unlisted type get
     * no reply.
     */
    override suspend fun onPluginWebViewMessage(pluginId: String, message: JsonObject) {
        when (message["type"]?.jsonPrimitive?.content) {
            "getRoomState" -> {
                // Suspends until the socket answers GET_ROOM_STATE; the cast throws if the parsed
                // payload is not a room-state model.
                val roomState = controllerContainer.socketController.sendMessage(
                    OutboundMeetingEventType.GET_ROOM_STATE,
                    null
                ).let {
                    controllerContainer.socketMessageResponseParser.parseResponse(it)
                }.payload as WebSocketRoomStateModel

                // get plugin enablerPeerId to return to plugin for getRoomState event
                roomState 
                    .roomState
                    ?.let { state ->
                        (state.peers ?: emptyList()).let { peers ->
                            state.plugins?.find { it.id == pluginId }?.let { plugin ->
                                plugin.enabledBy?.let { broadcasterId ->
                                    peers.find { it.userId == broadcasterId }?.id?.let { peerId ->
                                        val payload = buildJsonObject {
                                            // This reply is built only when the whole chain
                                            // resolves: room state present, this plugin listed in
                                            // it, an enabler set, and a peer whose userId equals
                                            // that enabler. Otherwise the plugin gets no answer.
                                            put("type", "websocket/get-room-state")
                                            putJsonObject("payload") {
                                                // The request's own payload fields are copied first,
                                                // so the keys put after them replace any of the same
                                                // name sent by the plugin.
                                                message["payload"]?.jsonObject?.forEach { (key, value) ->
                                                    put(key, value)
                                                }
                                                put("roomName", state.roomName)
                                                put("pluginInitiatorPeerId", peerId)
                                                put("pluginInitiatorUserId", broadcasterId)
                                                put("peers", Json {
                                                    ignoreUnknownKeys = true
                                                    isLenient = true
                                                }.encodeToJsonElement(peers))
                                                put("displayTitle", state.displayTitle)
                                                put("roomUUID", state.roomUUID)
                                                // currentPeer is this device's own peer id, which
                                                // can differ from pluginInitiatorPeerId.
                                                put("currentPeer", controllerContainer.selfController.self.id)
                                            }
                                        }
                                        submitEventToPlugin(pluginId, payload)
                                    }
                                }
                            }
                        }
                    }
            }
            "getJoinedPeers" -> {
                // Each request type fetches its own room state; nothing is cached between calls.
                val roomState = controllerContainer.socketController.sendMessage(
                    OutboundMeetingEventType.GET_ROOM_STATE,
                    null
                ).let {
                    controllerContainer.socketMessageResponseParser.parseResponse(it)
                }.payload as WebSocketRoomStateModel


                val payload = buildJsonObject {
                    put("type", "websocket/get-joined-peers")
                    putJsonObject("payload") {
                        message["payload"]?.jsonObject?.forEach { (key, value) ->
                            put(key, value)
                        }
                        // A missing peer list is sent as an empty array, but a null roomState
                        // throws at the non-null assertion.
                        put("peers", Json {
                            ignoreUnknownKeys = true
                            isLenient = true
                        }.encodeToJsonElement(roomState.roomState!!.peers ?: emptyList()))
                    }
                }
                submitEventToPlugin(pluginId, payload)
            }
            "getPeerInfo" -> {
                // Uses payload.peerId when present; with no payload or no peerId it asks about the
                // local peer.
                val peerId = message["payload"]?.jsonObject?.let {
                    it["peerId"]?.jsonPrimitive?.content
                } ?: controllerContainer.selfController.self.id

                val payload = buildJsonObject {
                    // Echoes the incoming type, "getPeerInfo", rather than a "websocket/..." name.
                    put("type", message["type"]?.jsonPrimitive?.content)
                    putJsonObject("payload") {
                        message["payload"]?.jsonObject?.forEach { (key, value) ->
                            put(key, value)
                        }
                        put("peerId", peerId)
                    }
                }

                // Sends the built object and waits for the raw reply string, which is parsed and
                // passed to the plugin unchanged. A reply that is not a JSON object makes
                // jsonObject throw.
                val response = controllerContainer.socketController.sendMessageSyncGeneric(payload)

                val payloadResponse = Json {
                    ignoreUnknownKeys = true
                }.parseToJsonElement(response).jsonObject

                payloadResponse.let {
                    submitEventToPlugin(pluginId, it)
                }
            }
            in listOf(
                "pluginEvent",
                "enablePluginForUser",
                "enablePluginForAll",
                "disablePluginForUser",
                "getPluginData",
                "storePluginData",
                "chatMessage"
            ) -> {
                // These types go to the socket exactly as the plugin sent them; the plugin gets
                // the reply, not a rebuilt message.
                val response = controllerContainer.socketController.sendMessageSyncGeneric(message)
                submitEventToPlugin(pluginId, Json {
                    ignoreUnknownKeys = true
                    isLenient = true
                }.parseToJsonElement(response).jsonObject)
            }
            "getPluginInitiatorUserId" -> {
                val roomState = controllerContainer.socketController.sendMessage(
                    OutboundMeetingEventType.GET_ROOM_STATE,
                    null
                ).let {
                    controllerContainer.socketMessageResponseParser.parseResponse(it)
                }.payload as WebSocketRoomStateModel

                // Answers with the enabler's user id straight from the room state, without looking
                // up a peer. No reply if the plugin is absent or has no enabler.
                roomState.roomState?.plugins?.let { plugins: List<RoomStatePlugin> ->
                    plugins.find {
                        it.id == pluginId
                    }?.let { plugin ->
                        plugin.enabledBy?.let { userId ->
                            val payload = buildJsonObject {
                                put("type", "websocket/get-plugin-initiator-user-id")
                                putJsonObject("payload") {
                                    message["payload"]?.jsonObject?.forEach { (key, value) ->
                                        put(key, value)
                                    }
                                    put("pluginInitiatorUserId", userId)
                                }
                            }
                            submitEventToPlugin(pluginId, payload)
                        }
                    }
                }
            }
            "getPluginInitiatorId" -> {
                 val roomState = controllerContainer.socketController.sendMessage(
                    OutboundMeetingEventType.GET_ROOM_STATE,
                    null
                ).let {
                    controllerContainer.socketMessageResponseParser.parseResponse(it)
                }.payload as WebSocketRoomStateModel


                // Same lookup chain as getRoomState, but replies only with the initiator's peer
                // id.
                roomState.roomState?.let { state ->
                    (state.peers ?: emptyList<WebSocketMeetingPeerUser>()).let { peers ->
                        state.plugins?.find { it.id == pluginId }?.let { plugin ->
                            plugin.enabledBy?.let { broadcasterId ->
                                peers.find { it.userId == broadcasterId }?.id?.let { peerId ->
                                    val payload = buildJsonObject {
                                        put("type", "websocket/get-plugin-initiator-peer-id")
                                        putJsonObject("payload") {
                                            message["payload"]?.jsonObject?.forEach { (key, value) ->
                                                put(key, value)
                                            }
                                            put("pluginInitiatorPeerId", peerId)
                                        }
                                    }
                                    submitEventToPlugin(pluginId, payload)
                                }
                            }
                        }
                    }
                }
            }
            "pluginEventToParent" -> {}
        }
    }
 
    /**
     * Throws when the preset does not allow launching. It only asks the server to add the plugin;
     * the active map changes only through enablePluginForLocalUser or onDisablePlugin.
     */
    override suspend fun activatePlugin(plugin: DytePlugin) {
        if (!controllerContainer.presetController.permissions.plugins.canLaunch) {
            throw UnsupportedOperationException("can not start plugin")
        }
        val payload = buildJsonObject {
            put("id", plugin.id)
            put("staggered", plugin.staggered)
        }
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.ADD_ROOM_PLUGIN,
            payload
        )
    }

    /**
     * Mirrors activatePlugin with the canClose permission and REMOVE_ROOM_PLUGIN, and likewise
     * leaves local state alone.
     */
    @Throws(Exception::class)
    override suspend fun deactivatePlugin(plugin: DytePlugin) {
        if (!controllerContainer.presetController.permissions.plugins.canClose) {
            throw UnsupportedOperationException("can not close plugin")
        }
        val payload = buildJsonObject {
            put("id", plugin.id)
        }
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.REMOVE_ROOM_PLUGIN,
            payload
        )
    }

    /**
     * Enables locally every catalogued plugin the room state lists, passing each one's enabler.
     * Plugins not in the catalogue are skipped, and unlike onEnablePlugin no OnPluginEnabled event
     * is raised.
     */
    override suspend fun handleRoomState(roomState: WebSocketRoomStateModel) {
        roomState.roomState?.let { state: RoomState ->
            state.plugins?.let { plugins: List<RoomStatePlugin> ->
                for (plugin in plugins) {
                    val dytePlugin = _allPlugins[plugin.id]
                    dytePlugin?.let {
                        enablePluginForLocalUser(it.id, plugin.enabledBy)
                    }
                }
            }
        }
    }

    /**
     * Only raises an event for listeners; no plugin state changes here.
     */
    override fun onPluginFileRequest(plugin: DytePlugin) {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPluginFileRequest(plugin))
    }


    /**
     * Returns early if the plugin is already in the active map, is missing from the catalogue, or
     * already reports itself active. An authorisation failure returns silently, leaving the plugin
     * inactive.
     */
    private suspend fun enablePluginForLocalUser(pluginId: String, enabledBy: String) {
        if (_activePlugins.containsKey(pluginId)) return
        val plugin = _allPlugins[pluginId] ?: return
        if (plugin.isActive) return

        val authTokenResponse: PluginAuthResponse = try {
            controllerContainer.apiClient.authorizePlugin(plugin.id)
        } catch (e: Exception) {
            return
        }

        try {
            val pluginAuthToken = authTokenResponse.data.token
            val pluginURL = URLBuilder(plugin.baseURL).apply {
                set {
                    parameters.append("authToken", pluginAuthToken)
                    parameters.append("id", plugin.id)
                    parameters.append("pluginInitiatorId", controllerContainer.selfController.self.id)
                }
            }.buildString()
            // The plugin is recorded as active only after enableLocal returns; any exception here
            // is swallowed and leaves the map unchanged.
            plugin.enableLocal(pluginAuthToken, pluginURL, enabledBy)
            _activePlugins[plugin.id] = plugin
        } catch (e: Exception) {
        }
    }
    /**
     * Must finish before plugins can be enabled. Names containing "v2" in any letter case are
     * excluded, and a repeated id keeps the last entry. Calling it again overwrites entries but
     * never clears old ones.
     */
    suspend fun init() {
        val response = controllerContainer.apiClient.getPlugins()
        response.apply {
            val plugins = data.plugins
                .filterNot { it.name.contains(other = "v2", ignoreCase = true) }
                .mapNotNull { pluginData ->
                    DytePlugin(pluginData.id, pluginData.name, pluginData.description, pluginData.picture, pluginData.private, pluginData.staggered, pluginData.baseURL, controllerContainer)
                }

            for (plugin in plugins) {
                _allPlugins[plugin.id] = plugin
            }
        }
    }

    /**
     * Delivery is silently dropped when the plugin is not in the active map.
     */
    private fun submitEventToPlugin(pluginId: String, payload: JsonObject) {
        _activePlugins[pluginId]?.submitEvent(payload)
    }
}
