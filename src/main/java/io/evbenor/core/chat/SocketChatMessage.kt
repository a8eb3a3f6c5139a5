/*
 * Holds the fields every socket chat message carries, while MessageType pairs each message kind
 * with an integer code.
 */
package io.evbenor.core.chat

sealed class SocketChatMessage(
    val type: MessageType,
    val userId: String,
    val displayName: String,
    val time: Long,
    val id: String,
    val edited: Boolean,
    val read: Boolean,
    val pluginId: String?,
    val pinned: Boolean,
    val targetUserIds: List<String>?,
) {
    enum class MessageType(val type: Int) {
        TEXT(0),
        IMAGE(1),
        FILE(2)
    }
}
