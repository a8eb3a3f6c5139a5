/*
 * Connects room plugins to the room-node socket. init registers four socket listeners, loads the
 * plugin catalogue from the API (filtered to v1Plugins) into _allPlugins, and then, on each
 * join-room event, reads room state to enable plugins already running in the room. Plugin requests
 * go through handlePluginMessage: some are forwarded to the socket as they are, others are
 * answered from a fresh GET_ROOM_STATE snapshot, and each reply goes back through
 * submitEventToPlugin. Inbound enable, disable, data and event messages all reach
 * onPluginSocketEvent, which updates _activePlugins and raises OnPluginEnabled or
 * OnPluginDisabled.
 */
package io.evbenor.core.plugins

import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.ISocketController
import io.evbenor.core.controllers.SocketMessageEventListener
import io.evbenor.core.events.JoinRoomEventReceiver
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.network.IApiClient
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Builds on PluginsController, which owns _allPlugins, _activePlugins, submitEventToPlugin and
 * enablePluginForLocalUser; v1Plugins is the set of plugin ids that fetchAllPlugins keeps from the
 * API catalogue.
 */
internal class RoomNodePluginsController(
    private val v1Plugins: Set<String>,
    private val apiClient: IApiClient,
    private val json: Json,
    private val roomNodeSocket: ISocketController,
    private val socketIoMessageResponseParser: ISocketMessageResponseParser,
    private val joinRoomEventReceiver: JoinRoomEventReceiver,
    private val controllerContainer: IControllerContainer
) : PluginsController(controllerContainer) {

    /**
     * One listener instance is registered for all four plugin event types, so routing by event
     * type happens only in onPluginSocketEvent.
     */
    private val pluginSocketMessageEventListener =
        object : SocketMessageEventListener {
            override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                onPluginSocketEvent(event)
            }
        }

    /**
     * MainScope runs on the main dispatcher, so each loadActivePlugins call triggered by a
     * join-room event runs there.
     */
    private var coroutineScope = MainScope()

    /**
     * fetchAllPlugins runs before the join-room subscription because loadActivePlugins only
     * enables ids already present in _allPlugins; an exception from the API call stops init before
     * the subscription is made.
     */
    override suspend fun init() {
        addPluginSocketMessageListeners()
        fetchAllPlugins()

        // launchIn returns at once, so init does not wait for join events, and each emission
        // causes a new room-state read.
        joinRoomEventReceiver
            .joinRoomEvent
            .onEach { loadActivePlugins() }
            .launchIn(coroutineScope)
    }

    /**
     * Sends a request only, for example {"id":"p1","staggered":true}; _activePlugins changes
     * later, in onEnablePlugin, when the socket reports WEB_SOCKET_PLUGIN_ENABLED.
     */
    override suspend fun launchPlugin(pluginId: String, staggered: Boolean) {
        val activatePluginPayload =
            buildJsonObject {
                put("id", pluginId)
                put("staggered", staggered)
            }
        roomNodeSocket.sendMessage(OutboundMeetingEventType.ADD_ROOM_PLUGIN, activatePluginPayload)
    }

    /**
     * Like launchPlugin, this only sends the request; local teardown happens in onDisablePlugin
     * when the socket reports the plugin disabled.
     */
    override suspend fun closePlugin(pluginId: String) {
        val deactivatePluginPayload =
            buildJsonObject {
                put("id", pluginId)
            }
        roomNodeSocket.sendMessage(
            OutboundMeetingEventType.REMOVE_ROOM_PLUGIN,
            deactivatePluginPayload
        )
    }

    /**
     * Dispatches on the plugin message's "type" string; a message without "type" returns silently,
     * and an unlisted type matches no branch and gets no reply.
     */
    override suspend fun handlePluginMessage(
        pluginId: String,
        message: JsonObject
    ) {
        when (val messageType = message["type"]?.jsonPrimitive?.content ?: return) {
            "getPluginInitiatorId" -> {
                // The cast assumes the parsed GET_ROOM_STATE reply carries a
                // WebSocketRoomStateModel; a null roomState means no reply is sent.
                val roomState =
                    roomNodeSocket
                        .sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null)
                        .let { socketIoMessageResponseParser.parseResponse(it).payload as WebSocketRoomStateModel }
                        .roomState
                roomState?.let { currentRoomState ->
                    val peers = currentRoomState.peers ?: emptyList()
                    // Maps the plugin's enabledBy user id to the id of a peer with that userId; if
                    // the plugin, enabledBy or the peer is missing, nothing is sent. Example:
                    // plugin p1 enabledBy u7 and peer {id:"peerA", userId:"u7"} give
                    // pluginInitiatorPeerId "peerA".
                    currentRoomState.plugins
                        ?.find { it.id == pluginId }
                        ?.enabledBy
                        ?.let { enabledBy -> peers.find { peer -> peer.userId == enabledBy }?.id }
                        ?.let { enablerPeerId ->
                            val pluginEvent =
                                buildJsonObject {
                                    put("type", "websocket/get-plugin-initiator-peer-id")
                                    putJsonObject("payload") {
                                        // The caller's payload keys are copied first, so the added
                                        // pluginInitiatorPeerId replaces any key of the same name
                                        // sent by the plugin.
                                        message["payload"]?.jsonObject?.forEach { (key, value) ->
                                            put(key, value)
                                        }
                                        put("pluginInitiatorPeerId", enablerPeerId)
                                    }
                                }
                            submitEventToPlugin(pluginId, pluginEvent)
                        }
                }
            }
            "storePluginData",
            "chatMessage",
            "enablePluginForAll",
            "getPluginData",
            "disablePluginForUser",
            "pluginEvent",
            "enablePluginForUser" -> {
                // The plugin's message goes out unchanged, and the string reply must parse to a
                // JSON object; malformed JSON or a non-object reply throws out of this method.
                val response = roomNodeSocket.sendMessageSyncGeneric(message)
                submitEventToPlugin(pluginId, json.parseToJsonElement(response).jsonObject)
            }
            "getRoomState" -> {
                // Replies only when the initiator is found among the current peers; a room whose
                // enabler has left gets no room-state reply.
                val roomState =
                    roomNodeSocket
                        .sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null)
                        .let { socketIoMessageResponseParser.parseResponse(it).payload as WebSocketRoomStateModel }
                        .roomState
                roomState?.let { currentRoomState ->
                    val peers = currentRoomState.peers ?: emptyList()
                    currentRoomState.plugins
                        ?.find { it.id == pluginId }
                        ?.enabledBy
                        ?.let { enabledBy ->
                            peers.find { peer -> peer.userId == enabledBy }?.id?.let { enablerPeerId ->
                                val pluginEvent =
                                    buildJsonObject {
                                        put("type", "websocket/get-room-state")
                                        putJsonObject("payload") {
                                            message["payload"]?.jsonObject?.forEach { (key, value) ->
                                                put(key, value)
                                            }
                                            // Caller-supplied keys with these names are
                                            // overwritten by the room-state values.
                                            put("roomName", currentRoomState.roomName)
                                            put("pluginInitiatorPeerId", enablerPeerId)
                                            put("pluginInitiatorUserId", enabledBy)
                                            put("peers", json.encodeToJsonElement(peers))
                                            put("displayTitle", currentRoomState.displayTitle)
                                            put("roomUUID", currentRoomState.roomUUID)
                                            // currentPeer is always the local participant's id,
                                            // whatever peer the plugin asked about.
                                            put("currentPeer", controllerContainer.selfController.self.id)
                                        }
                                    }
                                submitEventToPlugin(pluginId, pluginEvent)
                            }
                        }
                }
            }
            "getPeerInfo" -> {
                // Defaults to the local participant when the payload has no peerId, e.g.
                // {"type":"getPeerInfo"} queries self.
                val peerId =
                    message["payload"]?.jsonObject?.get("peerId")?.jsonPrimitive?.content
                        ?: controllerContainer.selfController.self.id
                val socketPayload =
                    buildJsonObject {
                        // The outgoing type stays "getPeerInfo"; only the payload is rebuilt so
                        // that it always contains peerId.
                        put("type", messageType)
                        putJsonObject("payload") {
                            message["payload"]?.jsonObject?.forEach { (key, value) ->
                                put(key, value)
                            }
                            put("peerId", peerId)
                        }
                    }
                val response = roomNodeSocket.sendMessageSyncGeneric(socketPayload)
                submitEventToPlugin(pluginId, json.parseToJsonElement(response).jsonObject)
            }
            "getPluginInitiatorUserId" -> {
                // Unlike getPluginInitiatorId, there is no peer lookup, so a reply is sent even if
                // the enabler is no longer among the peers.
                val roomState =
                    roomNodeSocket
                        .sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null)
                        .let { socketIoMessageResponseParser.parseResponse(it).payload as WebSocketRoomStateModel }
                        .roomState
                roomState?.let { currentRoomState ->
                    currentRoomState.plugins
                        ?.find { it.id == pluginId }
                        ?.enabledBy
                        ?.let { enabledBy ->
                            val pluginEvent =
                                buildJsonObject {
                                    put("type", "websocket/get-plugin-initiator-user-id")
                                    putJsonObject("payload") {
                                        message["payload"]?.jsonObject?.forEach { (key, value) ->
                                            put(key, value)
                                        }
                                        put("pluginInitiatorUserId", enabledBy)
                                    }
                                }
                            submitEventToPlugin(pluginId, pluginEvent)
                        }
                }
            }
            "getJoinedPeers" -> {
                // With no room state the method returns; null peers becomes an empty list, so the
                // plugin receives "peers": [].
                val roomState =
                    roomNodeSocket
                        .sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null)
                        .let { socketIoMessageResponseParser.parseResponse(it).payload as WebSocketRoomStateModel }
                        .roomState ?: return
                val peers = roomState.peers ?: emptyList()
                val pluginEvent =
                    buildJsonObject {
                        put("type", "websocket/get-joined-peers")
                        putJsonObject("payload") {
                            message["payload"]?.jsonObject?.forEach { (key, value) ->
                                put(key, value)
                            }
                            put("peers", json.encodeToJsonElement(peers))
                        }
                    }
                submitEventToPlugin(pluginId, pluginEvent)
            }

            "pluginEventToParent" -> {} // ignored
        }
    }

    /**
     * Re-enables plugins listed in room state after a join; room plugins whose ids are not in
     * _allPlugins are skipped, and no OnPluginEnabled event is raised here.
     */
    private suspend fun loadActivePlugins() {
        val roomState =
            roomNodeSocket
                .sendMessage(OutboundMeetingEventType.GET_ROOM_STATE, null)
                .let { socketIoMessageResponseParser.parseResponse(it).payload as WebSocketRoomStateModel }
                .roomState ?: return
        val roomPlugins = roomState.plugins ?: return
        roomPlugins.forEach { roomPlugin ->
            _allPlugins[roomPlugin.id]?.let { plugin ->
                enablePluginForLocalUser(
                    pluginId = plugin.id,
                    pluginInitiatorUserId = roomPlugin.enabledBy
                )
            }
        }
    }

    /**
     * Example: the API returns p1 and p2 and v1Plugins is {p2}, so only p2 is stored; a repeated
     * id overwrites the earlier entry in _allPlugins.
     */
    private suspend fun fetchAllPlugins() {
        apiClient
            .getPlugins()
            .data
            .plugins
            .filter { it.id in v1Plugins }
            .forEach { plugin ->
                val dytePlugin =
                    DytePlugin(
                        id = plugin.id,
                        name = plugin.name,
                        description = plugin.description,
                        picture = plugin.picture,
                        private = plugin.private,
                        staggered = plugin.staggered,
                        baseURL = plugin.baseURL,
                        controllerContainer = controllerContainer
                    )

                _allPlugins[dytePlugin.id] = dytePlugin
            }
    }

    /**
     * Same listener for all four types; the enabled and disabled payloads and the data and event
     * payloads are separated by type in onPluginSocketEvent.
     */
    private fun addPluginSocketMessageListeners() {
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED,
            pluginSocketMessageEventListener
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED,
            pluginSocketMessageEventListener
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA,
            pluginSocketMessageEventListener
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT,
            pluginSocketMessageEventListener
        )
    }

    /**
     * Each cast assumes the socket layer pairs each event type with the matching payload class;
     * other event types are ignored.
     */
    private suspend fun onPluginSocketEvent(event: InboundMeetingEvent) {
        when (event.eventType) {
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED ->
                onEnablePlugin(event.payload as WebSocketPluginEnabled)
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED ->
                onDisablePlugin(event.payload as WebSocketPluginDisabled)
            // Data and event messages are handled the same way; eventType.type becomes the "type"
            // the plugin sees.
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA,
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT ->
                onPluginSocketMessage(
                    type = event.eventType.type,
                    payload = event.payload as WebSocketPluginEvent
                )
            else -> {}
        }
    }

    /**
     * Payloads without an id or enabledBy are dropped, and a plugin that is already active is not
     * enabled a second time.
     */
    private suspend fun onEnablePlugin(payload: WebSocketPluginEnabled) {
        val pluginId = payload.id ?: return
        val pluginInitiatorUserId = payload.enabledBy ?: return

        // ignore already enabled plugins
        if (_activePlugins[pluginId]?.isActive == true) return

        enablePluginForLocalUser(
            pluginId = pluginId,
            pluginInitiatorUserId = pluginInitiatorUserId
        )

        // OnPluginEnabled fires only if, after enablePluginForLocalUser, the plugin is in
        // _activePlugins and reports isActive.
        _activePlugins[pluginId]
            ?.takeIf { it.isActive }
            ?.also { plugin ->
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnPluginEnabled(plugin)
                )
            }
    }

    /**
     * Unknown ids are ignored; the plugin is disabled locally and removed before listeners get
     * OnPluginDisabled with the same object.
     */
    private fun onDisablePlugin(payload: WebSocketPluginDisabled) {
        val plugin = _activePlugins[payload.id] ?: return
        plugin.disableLocal()
        _activePlugins.remove(plugin.id)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPluginDisabled(plugin))
    }

    /**
     * The target plugin comes from the payload's "id"; without one the method returns before
     * building the message. The whole payload, id included, is forwarded, e.g. {"type": type,
     * "payload": {"id":"p1", ...}}.
     */
    private fun onPluginSocketMessage(
        type: String,
        payload: WebSocketPluginEvent
    ) {
        submitEventToPlugin(
            pluginId = payload.payload["id"]?.jsonPrimitive?.content ?: return,
            message =
                buildJsonObject {
                    put("type", type)
                    put("payload", payload.payload)
                }
        )
    }
}
