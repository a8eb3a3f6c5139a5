package io.evbenor.core.chat

import io.evbenor.core.chat.SocketChatMessage.MessageType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import socket.chat.ChatMessage

/**
 * Turns the chat messages of either transport into [SocketChatMessage]s. The numeric type picks
 * the subclass as [MessageType] numbers it; an unknown number or a missing required field throws
 * IllegalArgumentException, which the callers log and skip. [SocketChatMessage.time] is in
 * seconds.
 */
internal object SocketChatMessageMapper {

    /**
     * Linear search over the entries. An unknown number throws IllegalArgumentException.
     */
    private fun messageTypeOf(type: Int): MessageType =
        MessageType.entries.firstOrNull { it.type == type }
            ?: throw IllegalArgumentException("unknown chat message type $type")

    /**
     * Text carries the text and image the URL in message; a file carries {"link","name","size"}
     * as JSON text there. An empty target list means the room and becomes null.
     */
    fun fromSocketServiceChatMessage(message: ChatMessage): SocketChatMessage {
        val userId = message.userId
        val displayName = message.displayName
        val time = message.time
        // Empty becomes null, so a room message has null targets here as on the room-node path.
        val targets = message.targetUserIds.ifEmpty { null }
        return when (messageTypeOf(message.messageType)) {
            MessageType.TEXT -> TextSocketChatMessage(
                userId, displayName, time, message.id, message.edited, message.read, message.pluginId,
                message.pinned, targets, message.message
            )
            MessageType.IMAGE -> ImageSocketChatMessage(
                userId, displayName, time, message.id, message.edited, message.read, message.pluginId,
                message.pinned, targets, message.message
            )
            MessageType.FILE -> {
                // Malformed JSON throws SerializationException, and a non-object JSON value throws
                // IllegalArgumentException. Both are IllegalArgumentExceptions, as the callers
                // expect.
                val file = Json.parseToJsonElement(message.message).jsonObject
                // A missing key fails requireNotNull, and a non-primitive value fails
                // jsonPrimitive, both with IllegalArgumentException.
                fun field(key: String) =
                    requireNotNull(file[key]) { "file message without $key" }.jsonPrimitive
                FileSocketChatMessage(
                    userId, displayName, time, message.id, message.edited, message.read,
                    message.pluginId, message.pinned, targets,
                    link = field("link").content,
                    name = field("name").content,
                    size = field("size").long
                )
            }
        }
    }

    /**
     * The room node sends time in milliseconds and no id or flags: id is empty, the flags false.
     * Text needs message and every type needs time; a missing link or name becomes "", a
     * missing size 0, as ChatController reads the room node's pushes.
     */
    fun fromSocketIoChatMessage(message: WebSocketChatMessage): SocketChatMessage {
        val userId = message.userId
        val displayName = message.displayName
        val type = messageTypeOf(message.type)
        // Milliseconds to seconds, truncating: 12_999 becomes 12.
        val time = requireNotNull(message.time) { "chat message without time" } / 1000
        return when (type) {
            MessageType.TEXT -> TextSocketChatMessage(
                userId, displayName, time, "", false, false, null, false, null,
                requireNotNull(message.message) { "text message without message" }
            )
            MessageType.IMAGE -> ImageSocketChatMessage(
                userId, displayName, time, "", false, false, null, false, null, message.link ?: ""
            )
            MessageType.FILE -> FileSocketChatMessage(
                userId, displayName, time, "", false, false, null, false, null,
                link = message.link ?: "",
                name = message.name ?: "",
                size = message.size ?: 0L
            )
        }
    }
}
