/*
 * What the rest of the code asks of chat: the kept messages, loading history, taking room socket
 * pushes of a whole list or of one message, and sending text, files and images, each by Uri or by
 * path.
 */
package io.evbenor.core.controllers

import android.net.Uri
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel

internal interface IChatController {
    fun getMessages(): List<DyteChatMessage>
    suspend fun loadChatMessages()
    fun handleChatMessages(dyteChatMessages: WebSocketChatMessagesModel)
    fun handleNewChatMessage(dyteChatMessage: WebSocketChatMessage)
    fun sendMessage(message: String)
    fun sendFileMessage(fileUri: Uri)
    fun sendFileMessage(filePath: String)
    fun sendImageMessage(imageUri: Uri)
    fun sendImageMessage(imagePath: String)
}
