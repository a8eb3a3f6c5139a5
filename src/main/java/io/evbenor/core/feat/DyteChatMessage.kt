package io.evbenor.core.feat

/**
 * A chat message as the app sees it. peerId holds the sender's user id; time is already formatted
 * for display by the platform.
 */
sealed class DyteChatMessage(
    val peerId: String,
    val displayName: String,
    val read: Boolean,
    val pluginId: String?,
    val type: DyteMessageType,
    val time: String
)

class DyteTextMessage(
    peerId: String,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val message: String,
    time: String
) : DyteChatMessage(peerId, displayName, read, pluginId, DyteMessageType.TEXT, time)

class DyteImageMessage(
    peerId: String,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val imageUrl: String,
    time: String
) : DyteChatMessage(peerId, displayName, read, pluginId, DyteMessageType.IMAGE, time)

class DyteFileMessage(
    peerId: String,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val name: String,
    time: String,
    val link: String,
    val size: Long
) : DyteChatMessage(peerId, displayName, read, pluginId, DyteMessageType.FILE, time)

/**
 * Plain-data form of a message: the common keys, then the ones of its kind. "type" is the
 * lower-case kind name; pluginId is left out when null.
 */
fun encodeDyteChatMessage(message: DyteChatMessage): Map<String, Any> {
    val map = HashMap<String, Any>()
    /**
     * Written under "userId", not "peerId", since the field holds the sender's user id.
     */
    map["userId"] = message.peerId
    map["displayName"] = message.displayName
    map["read"] = message.read
    message.pluginId?.let { map["pluginId"] = it }
    /**
     * Example: DyteMessageType.FILE is written as "file".
     */
    map["type"] = message.type.name.lowercase()
    map["time"] = message.time
    /**
     * A new message kind adds its own keys in this when.
     */
    when (message) {
        is DyteTextMessage -> map["message"] = message.message
        is DyteImageMessage -> map["link"] = message.imageUrl
        is DyteFileMessage -> {
            map["name"] = message.name
            map["link"] = message.link
            // size stays a Long, so readers of the map must not expect an Int.
            map["size"] = message.size
        }
    }
    return map
}
