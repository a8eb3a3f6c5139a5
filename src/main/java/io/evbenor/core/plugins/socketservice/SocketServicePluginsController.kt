/*
 * Connects plugins to a socket-based plugin service. Requests from a plugin are parsed and then
 * either forwarded to PluginsSocketHandler or answered locally. Messages arriving from the socket
 * become replies to the plugin. init first fills _allPlugins from the API, then starts two
 * collectors on one serial scope: one reloads active plugins on every join-room event, the other
 * dispatches socket messages. Local answers and most socket messages reach the plugin through
 * submitMessageToPlugin, which wraps the payload in a type/uuid/payload envelope. The inherited
 * _activePlugins map is changed by the add and remove handlers and read by the initiator request.
 */
package io.evbenor.core.plugins.socketservice

import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.events.JoinRoomEventReceiver
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.IApiClient
import io.evbenor.core.plugins.LocalPluginEvent
import io.evbenor.core.plugins.PluginsController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Plugins whose ids are in v1Plugins are left out of _allPlugins. meetingTitle, roomName and
 * organizationId are only echoed back to plugins, either in replies or in the self peer object.
 */
class SocketServicePluginsController internal constructor(
    private val meetingTitle: String,
    private val roomName: String,
    private val organizationId: String,
    private val v1Plugins: Set<String>,
    private val apiClient: IApiClient,
    private val pluginsSocketHandler: PluginsSocketHandler,
    private val joinRoomEventReceiver: JoinRoomEventReceiver,
    private val controllerContainer: IControllerContainer
) : PluginsController(controllerContainer) {

    /**
     * One serial scope runs both the join-room and plugin-socket collectors, so their handlers never run
     * in parallel. Each collector still resumes at suspension points, so a join-room reload can
     * interleave with a socket message between awaits.
     */
    private var serialCoroutineScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO.limitedParallelism(1, "SSPluginsControllerScope"))

    /**
     * fetchAllPlugins runs first and is not caught, so if it throws, init throws and neither
     * collector is started. Both launchIn calls return at once, so init finishes while the
     * collectors keep running in serialCoroutineScope.
     */
    override suspend fun init() {
        fetchAllPlugins()

        // Each join-room emission reloads the active plugins. It relies on _allPlugins being
        // filled already, because loadActivePlugins only enables ids it finds there.
        joinRoomEventReceiver.joinRoomEvent.onEach {
            loadActivePlugins()
        }.launchIn(serialCoroutineScope)
        pluginsSocketHandler.listenToPluginSocketMessages()
            .onEach { handlePluginSocketMessage(it) }.launchIn(serialCoroutineScope)
    }

    /**
     * Only asks the socket service to add the plugin. Within this class, the local enable happens
     * later, in handleAddPluginSocketMessage when the AddPlugin message comes back on the socket
     * stream, or in loadActivePlugins.
     */
    override suspend fun launchPlugin(pluginId: String, staggered: Boolean) {
        pluginsSocketHandler.addPlugin(pluginId, staggered)
    }

    /**
     * Only asks the socket service to remove the plugin. The local disable and the
     * OnPluginDisabled event happen in handleRemovePluginSocketMessage when the RemovePlugin
     * message arrives.
     */
    override suspend fun closePlugin(pluginId: String) {
        pluginsSocketHandler.removePlugin(pluginId)
    }

    // This function is called when a message is received from the plugin.
    override suspend fun handlePluginMessage(pluginId: String, message: JsonObject) {
        // A missing "type" gives null, which matches no branch and falls to else. The uuid is
        // echoed back unchanged in any local reply so the plugin can pair the answer with its
        // request.
        val messageType = message["type"]?.jsonPrimitive?.int
        val messageId = message["uuid"]?.jsonPrimitive?.content
        val messagePayload = message["payload"]

        when (messageType) {
            // Any payload shape (object, array or primitive) is forwarded. Only an absent
            // "payload" key stops the send. An explicit JSON null is a JsonNull element rather
            // than Kotlin null, so it is forwarded.
            PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_ROOM.id -> {
                if (messagePayload == null) {
                    return
                }

                pluginsSocketHandler.sendCustomPluginEventToRoom(pluginId, messagePayload, messageId)
            }

            // For the peer-targeted branches, a payload that is not an object, or one without
            // "peerIds", is dropped without a reply.
            PluginsSocketEvent.CUSTOM_PLUGIN_EVENT_TO_PEERS.id -> {
                if (messagePayload is JsonObject) {
                    val peerIds = extractPeerIdsFromPluginMessagePayload(messagePayload)
                    if (peerIds == null) {
                        return
                    }

                    pluginsSocketHandler.sendCustomPluginEventToPeers(
                        pluginId,
                        peerIds,
                        messagePayload,
                        messageId
                    )
                }
            }

            // Room-wide enable and disable need no payload. Only the plugin id and the request
            // uuid are passed on.
            PluginsSocketEvent.ENABLE_PLUGIN_FOR_ROOM.id -> {
                pluginsSocketHandler.enablePluginForRoom(pluginId, messageId)
            }

            PluginsSocketEvent.ENABLE_PLUGIN_FOR_PEERS.id -> {
                if (messagePayload is JsonObject) {
                    val peerIds = extractPeerIdsFromPluginMessagePayload(messagePayload)
                    if (peerIds == null) {
                        return
                    }

                    pluginsSocketHandler.enablePluginForPeers(pluginId, peerIds, messageId)
                }
            }

            PluginsSocketEvent.DISABLE_PLUGIN_FOR_ROOM.id -> {
                pluginsSocketHandler.disablePluginForRoom(pluginId, messageId)
            }

            PluginsSocketEvent.DISABLE_PLUGIN_FOR_PEERS.id -> {
                if (messagePayload is JsonObject) {
                    val peerIds = extractPeerIdsFromPluginMessagePayload(messagePayload)
                    if (peerIds == null) {
                        return
                    }

                    pluginsSocketHandler.disablePluginForPeers(pluginId, peerIds, messageId)
                }
            }

            // A request must name a store and carry an "insertKeys" array, otherwise nothing is
            // sent. Each array entry must be an object with a "key". Example:
            // [{"key":"a","payload":1},{"payload":2}] yields one entry, a with payload 1, because
            // the second has no key and is skipped.
            PluginsSocketEvent.STORE_INSERT_KEYS.id -> {
                if (messagePayload is JsonObject) {
                    val storeName = messagePayload["store"]?.jsonPrimitive?.content
                    if (storeName == null) {
                        return
                    }

                    val insertKeysJsonArray = messagePayload["insertKeys"]?.jsonArray
                    if (insertKeysJsonArray == null) {
                        return
                    }

                    val insertKeys = mutableListOf<PluginsSocketHandler.PluginStoreKeyEntry>()
                    for (insertKeyJsonElement in insertKeysJsonArray) {
                        val key = insertKeyJsonElement.jsonObject["key"]?.jsonPrimitive?.content
                        if (key == null) {
                            continue
                        }

                        // "payload" is optional per entry. Where it is absent, the entry is stored
                        // with a null payload.
                        val keyPayload = insertKeyJsonElement.jsonObject["payload"]
                        insertKeys.add(PluginsSocketHandler.PluginStoreKeyEntry(key, keyPayload))
                    }

                    pluginsSocketHandler.storeInsertKeys(pluginId, storeName, insertKeys, messageId)
                }
            }

            // Uses the same shape as inserts, except that only the keys of the "getKeys" objects
            // are kept. Entries with no "key" field are skipped. An explicit JSON null key is not
            // skipped, because its content is the literal text of null.
            PluginsSocketEvent.STORE_GET_KEYS.id -> {
                if (messagePayload is JsonObject) {
                    val storeName = messagePayload["store"]?.jsonPrimitive?.content
                    if (storeName == null) {
                        return
                    }

                    val keysJsonArray = messagePayload["getKeys"]?.jsonArray
                    if (keysJsonArray == null) {
                        return
                    }

                    val getKeys = mutableListOf<String>()
                    for (keyJsonElement in keysJsonArray) {
                        val key = keyJsonElement.jsonObject["key"]?.jsonPrimitive?.content
                        if (key == null) {
                            continue
                        }

                        getKeys.add(key)
                    }

                    pluginsSocketHandler.storeGetKeys(pluginId, storeName, getKeys, messageId)
                }
            }

            // Parsed the same way as getKeys, from the "deleteKeys" array. An empty array still
            // results in a storeDeleteKeys call with an empty list.
            PluginsSocketEvent.STORE_DELETE_KEYS.id -> {
                if (messagePayload is JsonObject) {
                    val storeName = messagePayload["store"]?.jsonPrimitive?.content
                    if (storeName == null) {
                        return
                    }

                    val deleteKeysJsonArray = messagePayload["deleteKeys"]?.jsonArray
                    if (deleteKeysJsonArray == null) {
                        return
                    }

                    val deleteKeys = mutableListOf<String>()
                    for (deleteKeyJsonElement in deleteKeysJsonArray) {
                        val key = deleteKeyJsonElement.jsonObject["key"]?.jsonPrimitive?.content
                        if (key == null) {
                            continue
                        }

                        deleteKeys.add(key)
                    }

                    pluginsSocketHandler.storeDeleteKeys(pluginId, storeName, deleteKeys, messageId)
                }
            }

            // Deleting a whole store needs only the store name.
            PluginsSocketEvent.STORE_DELETE.id -> {
                if (messagePayload is JsonObject) {
                    val storeName = messagePayload["store"]?.jsonPrimitive?.content
                    if (storeName == null) {
                        return
                    }

                    pluginsSocketHandler.deleteStore(pluginId, storeName, messageId)
                }
            }

            LocalPluginEvent.GET_PLUGIN_INITIATOR.id -> {
                // No reply is sent if the plugin is not in _activePlugins or has no enabledBy
                // value.
                val enabledBy = _activePlugins[pluginId]?.enabledBy ?: return

                val responsePayload = buildJsonObject {
                    put("enabledBy", enabledBy)
                }
                submitMessageToPlugin(pluginId, messageType, messageId, responsePayload)
            }

            LocalPluginEvent.GET_DISPLAY_TITLE.id -> {
                val responsePayload = buildJsonObject {
                    put("displayTitle", meetingTitle)
                }
                submitMessageToPlugin(pluginId, messageType, messageId, responsePayload)
            }

            LocalPluginEvent.GET_ROOM_NAME.id -> {
                val responsePayload = buildJsonObject {
                    put("roomName", roomName)
                }
                submitMessageToPlugin(pluginId, messageType, messageId, responsePayload)
            }

            // Only broadcast text messages are sent to the chat. Any other "type", a missing
            // message, or a non-object payload returns without replying to the plugin.
            LocalPluginEvent.CHAT_MESSAGE.id -> {
                if (messagePayload !is JsonObject) {
                    return
                }

                val pluginMessagePayload = messagePayload["messagePayload"]?.jsonObject
                // The read is wrapped because jsonArray throws when "peerIds" is not an array.
                // Such a request is dropped quietly instead of failing the caller.
                val pluginMessagePayloadPeerIds = try {
                    messagePayload["peerIds"]?.jsonArray
                } catch (exception: Exception) {
                    return
                }

                // Messages addressed to specific peers are not sent through the chat.
                if (pluginMessagePayloadPeerIds != null && pluginMessagePayloadPeerIds.isNotEmpty()) {
                    return
                }

                val chatMessageType =
                    pluginMessagePayload?.get("type")?.jsonPrimitive?.content

                // On success the plugin receives {"success":true}. If sendMessage throws, it
                // receives {"error": message}, and a null exception message is written as JSON
                // null.
                if (chatMessageType == "text") {
                    try {
                        val message =
                            pluginMessagePayload?.get("message")?.jsonPrimitive?.content
                        if (message == null) {
                            return
                        }

                        controllerContainer.chatController.sendMessage(message)

                        val responsePayload = buildJsonObject {
                            put("success", true)
                        }
                        submitMessageToPlugin(pluginId, messageType, messageId, responsePayload)
                    } catch (exception: Exception) {
                        val responsePayload = buildJsonObject {
                            put("error", exception.message)
                        }
                        submitMessageToPlugin(pluginId, messageType, messageId, responsePayload)
                    }
                }
            }

            // Picks which peer object to return. With no "peerId", the self participant is
            // returned. With an id matching a joined participant, that participant is returned,
            // using the self form if it is the local user. With an unknown id, JsonNull is
            // returned, so the reply is {"peer":null}.
            LocalPluginEvent.GET_PEER.id -> {
                val peerId =
                    messagePayload?.jsonObject?.get("peerId")?.jsonPrimitive?.content

                val selfParticipant = controllerContainer.selfController.self
                val peer = if (peerId != null) {
                    // Peer ID exists so find a peer with the given peer ID and return.
                    val joinedMeetingParticipant =
                        controllerContainer.participantController.meetingRoomParticipants.joined.find { it.id == peerId }

                    // Check if the participant exists.
                    if (joinedMeetingParticipant != null) {
                        // The self form adds waitlistStatus and organizationId, which the
                        // joined-participant form does not have.
                        if (joinedMeetingParticipant.id == selfParticipant.id) {
                            // If the participant is the current user then we serialize the self participant
                            selfParticipant.toJsonObject(organizationId)
                        } else {
                            // If the participant is not the current user then we serialize the joined meeting participant.
                            joinedMeetingParticipant.toJsonObject()
                        }
                    } else {
                        // If participant not found, return null
                        JsonNull
                    }
                } else {
                    // If no id is found return self.
                    selfParticipant.toJsonObject(organizationId)
                }

                val responsePayload = buildJsonObject {
                    put("peer", peer)
                }
                submitMessageToPlugin(pluginId, messageType, messageId, responsePayload)
            }

            // Every joined participant, the local user included, is serialized in the joined form,
            // so no entry carries organizationId. With no joined participants, the reply is
            // {"peers":[]}.
            LocalPluginEvent.GET_PEERS.id -> {
                val peers =
                    controllerContainer.participantController.meetingRoomParticipants.joined.map { it.toJsonObject() }

                val responsePayload = buildJsonObject {
                    put("peers", JsonArray(peers))
                }
                submitMessageToPlugin(pluginId, messageType, messageId, responsePayload)
            }

            // Recognised here so that it does not count as an unknown type, but no reply is sent.
            LocalPluginEvent.CUSTOM_PLUGIN_EVENT_TO_PARENT.id -> {
                // Not handled.
            }

            else -> {
                // Unknown message types are ignored.
            }
        }
    }

    /**
     * Returns null only when "peerIds" is absent, and callers treat that as "do not send". An
     * empty array gives an empty list, which is still forwarded. Example: {"peerIds":["a",5]}
     * gives ["a","5"], because content turns the number into its text.
     */
    private fun extractPeerIdsFromPluginMessagePayload(messagePayload: JsonObject): List<String>? {
        val peerIdsJsonArray = messagePayload["peerIds"]?.jsonArray
        if (peerIdsJsonArray == null) {
            return null
        }

        val peerIds = mutableListOf<String>()
        for (peerId in peerIdsJsonArray) {
            peerIds.add(peerId.jsonPrimitive.content)
        }

        return peerIds
    }

    /**
     * A failure to fetch the active list ends the reload silently. Ids missing from _allPlugins,
     * such as ids filtered out as v1Plugins, are skipped.
     */
    private suspend fun loadActivePlugins() {
        val activePlugins = try {
            pluginsSocketHandler.getActivePlugins()
        } catch (exception: Exception) {
            return
        }

        // The try surrounds the whole loop, so if one enablePluginForLocalUser call throws, the
        // plugins after it in the list are not enabled during this reload.
        try {
            for (activePlugin in activePlugins) {
                val plugin = _allPlugins[activePlugin.id]
                if (plugin != null) {
                    enablePluginForLocalUser(plugin.id, activePlugin.enabledBy)
                }
            }
        } catch (exception: Exception) {
            // Failures while enabling the active plugins are ignored.
        }
    }

    /**
     * The API result is not caught here, so a failed request propagates out of init. A later entry
     * with the same id replaces the earlier one in _allPlugins.
     */
    private suspend fun fetchAllPlugins() {
        val getPluginsResponse = apiClient.getPlugins()

        val socketServicePlugins = getPluginsResponse.data.plugins.filter { !v1Plugins.contains(it.id) }
        for (pluginData in socketServicePlugins) {
            val plugin = DytePlugin(
                pluginData.id,
                pluginData.name,
                pluginData.description,
                pluginData.picture,
                pluginData.private,
                pluginData.staggered,
                pluginData.baseURL,
                controllerContainer
            )

            _allPlugins[plugin.id] = plugin
        }
    }

    /**
     * Most branches echo the socket message's event as the type and its id as the uuid, so the
     * plugin sees the answer to its own earlier request. Add and remove are handled separately
     * because they change _activePlugins and raise meeting events.
     */
    private suspend fun handlePluginSocketMessage(pluginSocketMessage: PluginSocketMessage) {
        when (pluginSocketMessage) {
            is PluginSocketMessage.AddPlugin -> {
                handleAddPluginSocketMessage(pluginSocketMessage)
            }

            is PluginSocketMessage.RemovePlugin -> {
                handleRemovePluginSocketMessage(pluginSocketMessage)
            }

            is PluginSocketMessage.EnablePluginForPeers -> {
                // Enable and disable replies carry only who made the change, under enabledBy or
                // disabledBy.
                val responsePayload = buildJsonObject {
                    put("enabledBy", pluginSocketMessage.enabledBy)
                }
                submitMessageToPlugin(
                    pluginSocketMessage.pluginId,
                    pluginSocketMessage.event,
                    pluginSocketMessage.id,
                    responsePayload
                )
            }

            is PluginSocketMessage.EnablePluginForRoom -> {
                val responsePayload = buildJsonObject {
                    put("enabledBy", pluginSocketMessage.enabledBy)
                }
                submitMessageToPlugin(
                    pluginSocketMessage.pluginId,
                    pluginSocketMessage.event,
                    pluginSocketMessage.id,
                    responsePayload
                )
            }

            is PluginSocketMessage.DisablePluginForPeers -> {
                val responsePayload = buildJsonObject {
                    put("disabledBy", pluginSocketMessage.disabledBy)
                }
                submitMessageToPlugin(
                    pluginSocketMessage.pluginId,
                    pluginSocketMessage.event,
                    pluginSocketMessage.id,
                    responsePayload
                )
            }

            is PluginSocketMessage.DisablePluginForRoom -> {
                val responsePayload = buildJsonObject {
                    put("disabledBy", pluginSocketMessage.disabledBy)
                }
                submitMessageToPlugin(
                    pluginSocketMessage.pluginId,
                    pluginSocketMessage.event,
                    pluginSocketMessage.id,
                    responsePayload
                )
            }

            is PluginSocketMessage.CustomPluginEventToPeers -> {
                // The custom event data is passed on unchanged, nested under "data".
                val responsePayload = buildJsonObject {
                    put("data", pluginSocketMessage.pluginData)
                }
                submitMessageToPlugin(
                    pluginSocketMessage.pluginId,
                    pluginSocketMessage.event,
                    pluginSocketMessage.id,
                    responsePayload
                )
            }

            is PluginSocketMessage.CustomPluginEventToRoom -> {
                val responsePayload = buildJsonObject {
                    put("data", pluginSocketMessage.pluginData)
                }
                submitMessageToPlugin(
                    pluginSocketMessage.pluginId,
                    pluginSocketMessage.event,
                    pluginSocketMessage.id,
                    responsePayload
                )
            }

            is PluginSocketMessage.StoreInsertKeys -> {
                // The three key-based store replies use the same body: the store name plus the
                // current items as key/payload pairs. Their plugin id comes from pluginStore
                // instead of the message itself.
                val responsePayload = buildJsonObject {
                    put("storeName", pluginSocketMessage.pluginStore.storeName)
                    put(
                        "storeItems",
                        getStoreItemsAsJsonArray(pluginSocketMessage.pluginStore)
                    )
                }
                submitMessageToPlugin(
                    pluginSocketMessage.pluginStore.pluginId,
                    pluginSocketMessage.event,
                    pluginSocketMessage.id,
                    responsePayload
                )
            }

            is PluginSocketMessage.StoreGetKeys -> {
                val responsePayload = buildJsonObject {
                    put("storeName", pluginSocketMessage.pluginStore.storeName)
                    put(
                        "storeItems",
                        getStoreItemsAsJsonArray(pluginSocketMessage.pluginStore)
                    )
                }
                submitMessageToPlugin(
                    pluginSocketMessage.pluginStore.pluginId,
                    pluginSocketMessage.event,
                    pluginSocketMessage.id,
                    responsePayload
                )
            }

            is PluginSocketMessage.StoreDeleteKeys -> {
                val responsePayload = buildJsonObject {
                    put("storeName", pluginSocketMessage.pluginStore.storeName)
                    put(
                        "storeItems",
                        getStoreItemsAsJsonArray(pluginSocketMessage.pluginStore)
                    )
                }
                submitMessageToPlugin(
                    pluginSocketMessage.pluginStore.pluginId,
                    pluginSocketMessage.event,
                    pluginSocketMessage.id,
                    responsePayload
                )
            }

            is PluginSocketMessage.StoreDelete -> {
                // A whole-store delete reply carries only the store name, with no items.
                val responsePayload = buildJsonObject {
                    put("storeName", pluginSocketMessage.storeName)
                }
                submitMessageToPlugin(
                    pluginSocketMessage.pluginId,
                    pluginSocketMessage.event,
                    pluginSocketMessage.id,
                    responsePayload
                )
            }
        }
    }

    /**
     * Ignores an AddPlugin for a plugin that is already active, so a repeated message does not
     * enable it twice or fire a second event.
     */
    private suspend fun handleAddPluginSocketMessage(
        addPluginSocketMessage: PluginSocketMessage.AddPlugin
    ) {
        val isPluginActive =
            _activePlugins[addPluginSocketMessage.pluginId]?.isActive ?: false

        if (isPluginActive) return

        enablePluginForLocalUser(
            addPluginSocketMessage.pluginId,
            addPluginSocketMessage.enabledBy
        )

        // The map is read again after enabling, and OnPluginEnabled fires only if the plugin is
        // now present and active. If the enable did not activate it, no event is raised.
        val plugin = _activePlugins[addPluginSocketMessage.pluginId]
        if (plugin != null && plugin.isActive) {
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnPluginEnabled(
                    plugin
                )
            )
        }
    }

    /**
     * A RemovePlugin for a plugin not in _activePlugins does nothing and raises no event.
     */
    private fun handleRemovePluginSocketMessage(
        removePluginSocketMessage: PluginSocketMessage.RemovePlugin
    ) {
        val plugin = _activePlugins[removePluginSocketMessage.pluginId]
        if (plugin != null) {
            // The local disable happens before the map entry is removed and before
            // OnPluginDisabled fires, so listeners receive a plugin that is already disabled and
            // no longer active.
            plugin.disableLocal()
            _activePlugins.remove(plugin.id)
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnPluginDisabled(
                    plugin
                )
            )
        }
    }

    /**
     * Example: messageId "abc" with payload {"roomName":"r"} is sent as
     * {"type":type,"uuid":"abc","payload":{"roomName":"r"}}. A null messageId is written as a JSON
     * null uuid.
     */
    private fun submitMessageToPlugin(
        pluginId: String,
        messageType: Int,
        messageId: String?,
        messagePayload: JsonObject
    ) {
        val eventPayload = buildJsonObject {
            put("type", messageType)
            put("uuid", messageId)
            put("payload", messagePayload)
        }
        submitEventToPlugin(pluginId, eventPayload)
    }

    companion object {
        /**
         * Keeps the store's item order. An empty store gives [].
         */
        private fun getStoreItemsAsJsonArray(pluginStore: PluginStore): JsonArray {
            return buildJsonArray {
                for (storeItem in pluginStore.storeItems) {
                    addJsonObject {
                        put("key", storeItem.key)
                        put("payload", storeItem.payload)
                    }
                }
            }
        }

        /**
         * Produces the same fields as the joined-participant form, plus waitlistStatus, written as
         * the lowercased enum constant name, and the organizationId passed in.
         */
        private fun DyteSelfParticipant.toJsonObject(organizationId: String): JsonObject {
            return buildJsonObject {
                put("id", id)
                put("userId", userId)
                put("name", name)
                put("picture", picture)
                put("isHost", isHost)
                put("clientSpecificId", clientSpecificId)
                putJsonObject("flags") {
                    put("recorder", this@toJsonObject.flags.recorder)
                    put("hiddenParticipant", this@toJsonObject.flags.hiddenParticipant)
                }
                put("videoEnabled", videoEnabled)
                put("audioEnabled", audioEnabled)
                put("waitlistStatus", waitListStatus.name.lowercase())
                put("organizationId", organizationId)
            }
        }

        /**
         * This form is used for every peer other than self in GET_PEER and for all entries in
         * GET_PEERS.
         */
        private fun DyteJoinedMeetingParticipant.toJsonObject(): JsonObject {
            return buildJsonObject {
                put("id", id)
                put("userId", userId)
                put("name", name)
                put("picture", picture)
                put("isHost", isHost)
                put("clientSpecificId", clientSpecificId)
                putJsonObject("flags") {
                    put("recorder", this@toJsonObject.flags.recorder)
                    put("hiddenParticipant", this@toJsonObject.flags.hiddenParticipant)
                }
                put("videoEnabled", videoEnabled)
                put("audioEnabled", audioEnabled)
            }
        }
    }
}
