package io.evbenor.core.chat

/**
 * The listener by its short name, as the handler implementations use it.
 */
internal typealias OnMessageListener = ChatSocketHandler.OnMessageListener

/**
 * Chat over the meeting's chat transport: history, sends, and live room messages pushed to one
 * listener.
 */
internal interface ChatSocketHandler {
    /**
     * Takes a single listener rather than a list.
     */
    fun setOnMessageListener(listener: OnMessageListener)

    fun removeOnMessageListener()

    suspend fun getChatMessages(): List<SocketChatMessage>

    suspend fun sendTextMessage(message: String)

    suspend fun sendImageMessage(imageUrl: String)

    suspend fun sendFileMessage(fileUrl: String, fileName: String, fileSize: Long)

    /**
     * Receives each live message sent to the room.
     */
    interface OnMessageListener {
        fun onMessageToRoom(message: SocketChatMessage)
    }
}
