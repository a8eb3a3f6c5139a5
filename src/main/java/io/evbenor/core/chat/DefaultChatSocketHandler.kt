/*
 * Sends and fetches meeting chat messages over one of two transports, chosen by the
 * chatSocketServer string. When it equals "socket-service", requests are protobuf-encoded and go
 * through SocketService. Any other value uses the room-node socket-io channel with JSON payloads.
 * Fetched history is converted through SocketChatMessageMapper, and any single message that fails
 * to convert is logged and dropped. Live incoming messages are delivered only on the
 * socket-service transport: setOnMessageListener stores the listener and subscribes one shared
 * event listener, and removeOnMessageListener unsubscribes it before clearing the stored
 * reference.
 */
package io.evbenor.core.chat

import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.controllers.ISocketController
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import socket.chat.ChatMessage
import socket.chat.GetChatMessagesResponse
import socket.chat.SendChatMessageToRoomRequest
import socket.chat.SendChatMessageToRoomResponse

/**
 * chatSocketServer is compared only against MEETING_SOCKET_SOCKET_SERVICE, so any other string,
 * including a misspelled one, falls through to the room-node socket-io methods.
 */
internal class DefaultChatSocketHandler(
    private val chatSocketServer: String,
    private val roomNodeSocket: ISocketController,
    private val socketService: SocketService,
    private val metaController: IMetaController,
    private val platformUtilsProvider: IDytePlatformUtilsProvider,
    private val socketIoMessageResponseParser: ISocketMessageResponseParser
) : ChatSocketHandler {

    companion object {
        /**
         * Exact match required: "Socket-Service" or a trailing space would route every call
         * through room-node.
         */
        const val MEETING_SOCKET_SOCKET_SERVICE = "socket-service"
        const val MEETING_SOCKET_ROOM_NODE = "room-node"

        // BEGIN: Constants related to room-node socket payload
        private const val PAYLOAD_KEY_USER_ID = "userId"
        /**
         * Keys of the room-node JSON payload; image and file messages both carry their URL under
         * "link", while text goes under "message".
         */
        private const val PAYLOAD_KEY_DISPLAY_NAME = "displayName"
        private const val PAYLOAD_KEY_MESSAGE_TYPE = "type"
        private const val PAYLOAD_KEY_LINK = "link"
        private const val PAYLOAD_KEY_FILE_NAME = "name"
        private const val PAYLOAD_KEY_FILE_SIZE = "size"
        private const val PAYLOAD_KEY_TIME = "time"
        private const val PAYLOAD_KEY_MESSAGE = "message"
        // END
    }

    /**
     * Non-null only after setOnMessageListener succeeds on the socket-service transport; read by
     * the socket callback each time a room message arrives.
     */
    private var onMessageListener: OnMessageListener? = null

    /**
     * On the room-node transport this returns without storing the listener, so no live messages
     * are ever delivered there. Calling it again subscribes the same roomMessageEventListener
     * object again; whether SocketService collapses duplicates is up to SocketService.
     */
    override fun setOnMessageListener(listener: OnMessageListener) {
        if (chatSocketServer != MEETING_SOCKET_SOCKET_SERVICE) return

        onMessageListener = listener
        subscribeToSocketServiceChatEvents()
    }

    /**
     * Unsubscribes even on the room-node transport or when nothing was subscribed; the listener is
     * cleared afterwards, so a callback that is already running can still reach the old listener.
     */
    override fun removeOnMessageListener() {
        unSubscribeToSocketServiceChatEvents()
        onMessageListener = null
    }

    override suspend fun getChatMessages(): List<SocketChatMessage> {
        return if (chatSocketServer == MEETING_SOCKET_SOCKET_SERVICE) {
            getChatMessagesViaSocketService()
        } else {
            getChatMessagesViaSocketIO()
        }
    }

    override suspend fun sendTextMessage(message: String) {
        if (chatSocketServer == MEETING_SOCKET_SOCKET_SERVICE) {
            sendTextMessageViaSocketService(message)
        } else {
            sendTextMessageViaSocketIO(message)
        }
    }

    override suspend fun sendImageMessage(imageUrl: String) {
        if (chatSocketServer == MEETING_SOCKET_SOCKET_SERVICE) {
            sendImageMessageViaSocketService(imageUrl)
        } else {
            sendImageMessageViaSocketIO(imageUrl)
        }
    }

    override suspend fun sendFileMessage(fileUrl: String, fileName: String, fileSize: Long) {
        if (chatSocketServer == MEETING_SOCKET_SOCKET_SERVICE) {
            sendFileMessageViaSocketService(fileUrl, fileName, fileSize)
        } else {
            sendFileMessageViaSocketIO(fileUrl, fileName, fileSize)
        }
    }

    private suspend fun getChatMessagesViaSocketService(): List<SocketChatMessage> {
        // A null response yields an empty list rather than an error. A failure to decode the whole
        // response is not caught here and propagates to the caller.
        val result = socketService.requestResponse(ChatSocketEvent.GET_MESSAGES.id, null)
        if (result != null) {
            val response = GetChatMessagesResponse.ADAPTER.decode(result)
            val chatMessages = mutableListOf<SocketChatMessage>()
            for (message in response.messages) {
                try {
                    val chatMessage = getSocketChatMessageFromSocketServiceChatMessage(message)
                    chatMessages.add(chatMessage)
                } catch (e: Exception) {
                    // Per-message failures are swallowed: if the server returns 3 messages and one
                    // fails mapping, the caller gets the other 2.
                    DyteLogger.error("ChatSocketHandler::getChatMessages::error", e)
                }
            }

            return chatMessages.toList()
        }

        return emptyList()
    }

    private suspend fun getChatMessagesViaSocketIO(): List<SocketChatMessage> {
        val response = roomNodeSocket.sendMessage(
            OutboundMeetingEventType.GET_CHAT_MESSAGES,
            null
        )

        val parsedResponse = socketIoMessageResponseParser.parseResponse(response)
        // The cast throws ClassCastException if the parsed payload is another model type. A null
        // message list throws, unlike the socket-service path, which returns an empty list on a
        // null response.
        val messagesResponse = parsedResponse.payload as WebSocketChatMessagesModel
        if (messagesResponse.messages == null) {
            throw Exception("Failed to get messages from server")
        }

        val chatMessages = mutableListOf<SocketChatMessage>()
        for (message in messagesResponse.messages) {
            try {
                val socketChatMessage = getSocketChatMessageFromSocketIoChatMessage(message)
                chatMessages.add(socketChatMessage)
            } catch (e: Exception) {
                DyteLogger.error("ChatSocketHandler::getChatMessagesSocketIO::error", e)
            }
        }

        return chatMessages.toList()
    }

    private suspend fun sendTextMessageViaSocketService(message: String) {
        sendMessageToRoomViaSocketService(
            messageType = SocketChatMessage.MessageType.TEXT.type,
            message = message,
        )
    }

    private suspend fun sendImageMessageViaSocketService(imageUrl: String) {
        sendMessageToRoomViaSocketService(
            messageType = SocketChatMessage.MessageType.IMAGE.type,
            message = imageUrl,
        )
    }

    private suspend fun sendFileMessageViaSocketService(fileUrl: String, fileName: String, fileSize: Long) {
        val message = SocketServiceFileMessage(link = fileUrl, name = fileName, size = fileSize)
        sendMessageToRoomViaSocketService(
            messageType = SocketChatMessage.MessageType.FILE.type,
            message = Json.encodeToString(SocketServiceFileMessage.serializer(), message),
        )
    }

    /**
     * messageType is the integer code from SocketChatMessage.MessageType; the sender's identity
     * and time are not set here, unlike the room-node payloads, which add them on the client.
     */
    private suspend fun sendMessageToRoomViaSocketService(messageType: Int, message: String) {
        val sendMessageRequest = SendChatMessageToRoomRequest(
            messageType = messageType,
            message = message
        )
        socketService.send(
            ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id,
            SendChatMessageToRoomRequest.ADAPTER.encode(sendMessageRequest)
        )
    }

    private suspend fun sendTextMessageViaSocketIO(message: String) {
        // peerId, displayName and the timestamp are read at send time, so each message reflects
        // the values current when it is built.
        val messagePayload: JsonObject = buildJsonObject {
            put(PAYLOAD_KEY_USER_ID, metaController.peerId)
            put(PAYLOAD_KEY_DISPLAY_NAME, metaController.displayName)
            put(PAYLOAD_KEY_MESSAGE_TYPE, SocketChatMessage.MessageType.TEXT.type)
            put(PAYLOAD_KEY_MESSAGE, message)
            put(PAYLOAD_KEY_TIME, platformUtilsProvider.platformUtils.getCurrentTime())
        }

        sendMessageToRoomViaSocketIO(messagePayload)
    }

    private suspend fun sendImageMessageViaSocketIO(imageUrl: String) {
        val messagePayload: JsonObject = buildJsonObject {
            put(PAYLOAD_KEY_USER_ID, metaController.peerId)
            put(PAYLOAD_KEY_DISPLAY_NAME, metaController.displayName)
            put(PAYLOAD_KEY_MESSAGE_TYPE, SocketChatMessage.MessageType.IMAGE.type)
            put(PAYLOAD_KEY_LINK, imageUrl)
            put(PAYLOAD_KEY_TIME, platformUtilsProvider.platformUtils.getCurrentTime())
        }

        sendMessageToRoomViaSocketIO(messagePayload)
    }

    private suspend fun sendFileMessageViaSocketIO(fileUrl: String, fileName: String, fileSize: Long) {
        val messagePayload: JsonObject = buildJsonObject {
            put(PAYLOAD_KEY_USER_ID, metaController.peerId)
            put(PAYLOAD_KEY_DISPLAY_NAME, metaController.displayName)
            put(PAYLOAD_KEY_MESSAGE_TYPE, SocketChatMessage.MessageType.FILE.type)
            put(PAYLOAD_KEY_LINK, fileUrl)
            put(PAYLOAD_KEY_FILE_NAME, fileName)
            // fileSize is written as a JSON number, not as a string.
            put(PAYLOAD_KEY_FILE_SIZE, fileSize)
            put(PAYLOAD_KEY_TIME, platformUtilsProvider.platformUtils.getCurrentTime())
        }

        sendMessageToRoomViaSocketIO(messagePayload)
    }

    private suspend fun sendMessageToRoomViaSocketIO(messagePayload: JsonObject) {
        // Unlike the history fetch, which uses sendMessage and parses the reply, sends go through
        // sendMessageAsync, and nothing from the server's answer is returned to the caller.
        roomNodeSocket.sendMessageAsync(OutboundMeetingEventType.SEND_CHAT_MESSAGE, messagePayload)
    }

    private fun subscribeToSocketServiceChatEvents() {
        subscribeToSendMessageToRoomEvent()
    }

    private fun unSubscribeToSocketServiceChatEvents() {
        unSubscribeToSendMessageToRoomEvent()
    }

    private fun subscribeToSendMessageToRoomEvent() {
        socketService.subscribe(ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id, roomMessageEventListener)
    }

    private fun unSubscribeToSendMessageToRoomEvent() {
        socketService.unsubscribe(ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id, roomMessageEventListener)
    }

    /**
     * One instance is kept in a property so that unsubscribe receives the same object that
     * subscribe registered. It is created during construction, before any setOnMessageListener
     * call can use it. The event code and eventId are ignored, and a null payload is dropped.
     */
    private val roomMessageEventListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            if (payload != null) {
                onSocketServiceMessageToRoom(payload)
            }
        }
    }

    /**
     * Errors are caught and logged so that a malformed payload does not escape into the socket
     * callback.
     */
    private fun onSocketServiceMessageToRoom(payload: ByteArray) {
        try {
            val sendMessageToRoomResponse = SendChatMessageToRoomResponse.ADAPTER.decode(payload)
            // A response without a message ends handling silently, with no log entry and no
            // listener call.
            val message = sendMessageToRoomResponse.message ?: return
            val chatMessage = getSocketChatMessageFromSocketServiceChatMessage(message)
            // The safe call means that a message arriving after removeOnMessageListener is decoded
            // but delivered to no one.
            onMessageListener?.onMessageToRoom(chatMessage)
        } catch (e: Exception) {
            DyteLogger.error("ChatSocketHandler::getChatMessagesSocketService::error", e)
        }
    }

    private fun getSocketChatMessageFromSocketServiceChatMessage(message: ChatMessage): SocketChatMessage {
        return SocketChatMessageMapper.fromSocketServiceChatMessage(message)
    }

    private fun getSocketChatMessageFromSocketIoChatMessage(socketIoChatMessage: WebSocketChatMessage): SocketChatMessage {
        return SocketChatMessageMapper.fromSocketIoChatMessage(socketIoChatMessage)
    }

    /**
     * These property names define the JSON keys in the socket-service file message body, so
     * renaming one changes what receivers must parse.
     */
    @Serializable
    private data class SocketServiceFileMessage(
        val link: String,
        val name: String,
        val size: Long
    )
}
