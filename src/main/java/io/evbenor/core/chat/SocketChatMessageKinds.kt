/*
 * The three concrete chat message kinds: each passes the shared fields through to
 * SocketChatMessage with its own MessageType and adds its own payload.
 */
package io.evbenor.core.chat

class TextSocketChatMessage(
    userId: String,
    displayName: String,
    time: Long,
    id: String,
    edited: Boolean,
    read: Boolean,
    pluginId: String?,
    pinned: Boolean,
    targetUserIds: List<String>?,
    val message: String,
) : SocketChatMessage(
    MessageType.TEXT, userId, displayName, time, id, edited, read, pluginId, pinned, targetUserIds
)

/**
 * An image message; link is the image URL, which the room-node mapping sets to "" when the push
 * has none.
 */
class ImageSocketChatMessage(
    userId: String,
    displayName: String,
    time: Long,
    id: String,
    edited: Boolean,
    read: Boolean,
    pluginId: String?,
    pinned: Boolean,
    targetUserIds: List<String>?,
    val link: String,
) : SocketChatMessage(
    MessageType.IMAGE, userId, displayName, time, id, edited, read, pluginId, pinned, targetUserIds
)

/**
 * A file message; a room-node push without these fields gives link and name "" and size 0.
 */
class FileSocketChatMessage(
    userId: String,
    displayName: String,
    time: Long,
    id: String,
    edited: Boolean,
    read: Boolean,
    pluginId: String?,
    pinned: Boolean,
    targetUserIds: List<String>?,
    val link: String,
    val name: String,
    val size: Long,
) : SocketChatMessage(
    MessageType.FILE, userId, displayName, time, id, edited, read, pluginId, pinned, targetUserIds
)
