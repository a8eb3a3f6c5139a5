/*
 * Keeps the meeting's chat history in one in-memory list and connects it to the chat socket and to
 * file uploads. Messages arrive on three paths, and each converts them to DyteChatMessage objects,
 * stores them in the shared list and fires events: a full reload through loadChatMessages, pushed
 * WebSocketChatMessage batches or single messages, and SocketChatMessage callbacks from
 * ChatSocketHandler. On the outgoing side, permission and input checks run on the caller's thread
 * and throw at once. The actual sending runs later on serialScope, and files and images are first
 * PUT to a presigned URL. init must run before chat is read and before the socket listener is
 * registered.
 */
package io.evbenor.core.controllers

import android.net.Uri
import io.evbenor.core.chat.ChatSocketHandler
import io.evbenor.core.chat.FileSocketChatMessage
import io.evbenor.core.chat.ImageSocketChatMessage
import io.evbenor.core.chat.SocketChatMessage
import io.evbenor.core.chat.TextSocketChatMessage
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.network.PresignedUrlApiService
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.PlatformFile
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

internal class ChatController(
    controllerContainer: IControllerContainer,
    private val chatSocketHandler: ChatSocketHandler,
    private val presignedUrlApiService: PresignedUrlApiService,
): BaseController(controllerContainer), IChatController, ChatSocketHandler.OnMessageListener {

    companion object {
        /**
         * Matched as exact strings against PlatformFile.mimeType, so a value such as "image/jpg"
         * or "image/gif" is rejected.
         */
        private val ACCEPTED_IMAGE_TYPES = listOf("image/jpeg", "image/png")
    }

    /**
     * Built only when the first file or image upload runs, so a session that never uploads never
     * creates a client.
     */
    private val httpClient: HttpClient by lazy {
        createPrivateHttpClient()
    }

    /**
     * The single shared history: loadChatMessages replaces its whole contents, while addMessage
     * and onMessageToRoom append to it.
     */
    private val messages = arrayListOf<DyteChatMessage>()

    internal lateinit var chat: DyteChat

    /**
     * Registers this controller as the socket's message listener, so socket callbacks start
     * reaching onMessageToRoom only after init.
     */
    override fun init() {
        chat = DyteChat(controllerContainer)
        setOnMessageListener()
    }

    private fun setOnMessageListener() {
        chatSocketHandler.setOnMessageListener(this)
    }

    /**
     * Returns the live list itself, not a copy, so callers see later additions and clears.
     */
    override fun getMessages(): ArrayList<DyteChatMessage> {
        return messages
    }

    /**
     * Replaces the history with the socket's current message list and announces it in one
     * OnMeetingMessagesReceived event.
     */
    override suspend fun loadChatMessages() {
        try {
            val socketChatMessages = chatSocketHandler.getChatMessages()

            val dyteChatMessages = mutableListOf<DyteChatMessage>()

            for (message in socketChatMessages) {
                // A message that fails to convert is logged and skipped, so one bad entry does not
                // discard the rest of the batch.
                try {
                    val dyteChatMessage = message.convertToDyteChatMessage()

                    dyteChatMessages.add(dyteChatMessage)
                } catch (e: Exception) {
                    DyteLogger.error(
                        "ChatController::parse_error",
                        e
                    )
                }
            }

            // The clear runs only after every message has been converted, so a failure in
            // getChatMessages leaves the old history untouched.
            messages.clear()
            messages.addAll(dyteChatMessages)

            // An empty result still clears the history, but no event fires.
            if (dyteChatMessages.isNotEmpty()) {
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingMessagesReceived(dyteChatMessages)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine is not swallowed by the generic
            // handler below.
            throw e
        } catch (e: Exception) {
            DyteLogger.error(
                "ChatController::loadChatMessages::error",
                e
            )
        }
    }

    override fun handleChatMessages(dyteChatMessages: WebSocketChatMessagesModel) {
        // A null message list does nothing; each message of an unsupported type gives null from
        // addMessage and fires no event.
        dyteChatMessages.messages?.onEach { chatMessage: WebSocketChatMessage ->
            addMessage(chatMessage)?.let {
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnNewMeetingMessageReceived(it)
                )
            }
        }
    }

    override fun handleNewChatMessage(dyteChatMessage: WebSocketChatMessage) {
        addMessage(dyteChatMessage)?.let {
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnNewMeetingMessageReceived(it)
            )
        }
    }

    /**
     * Socket callback for a room message; a conversion failure is logged with the raw message and
     * nothing is stored or announced.
     */
    override fun onMessageToRoom(message: SocketChatMessage) {
        try {
            val dyteChatMessage = message.convertToDyteChatMessage()

            // add to messages
            messages.add(dyteChatMessage)

            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnNewMeetingMessageReceived(dyteChatMessage)
            )
        } catch (e: Exception) {
            DyteLogger.error(
                "ChatController::parse_message::error $message",
                e
            )
        }
    }

    /**
     * Maps the numeric type to a message class, appends it to the history and returns it; it
     * returns null, with nothing stored, for any other type, e.g. 3.
     */
    private fun addMessage(chatMessage: WebSocketChatMessage): DyteChatMessage? {
        var dyteChatMessage: DyteChatMessage? = null

        // message type: 0 = text, 1 = image, 2 = file
        when (chatMessage.type) {
            0 -> {
                // requireNotNull throws if the text is null, and time!! throws if time is null.
                // Neither is caught here, so the exception reaches the handle* caller. Unlike
                // convertToDyteChatMessage, the time is passed without scaling.
                dyteChatMessage = DyteTextMessage(
                    peerId = chatMessage.userId,
                    displayName = chatMessage.displayName,
                    read = false,
                    pluginId = null,
                    message = requireNotNull(chatMessage.message),
                    controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(chatMessage.time!!)
                )

                messages.add(dyteChatMessage)
            }

            1 -> {

                // A missing link becomes an empty URL rather than skipping the message.
                dyteChatMessage = DyteImageMessage(
                    peerId = chatMessage.userId,
                    displayName = chatMessage.displayName,
                    read = false,
                    pluginId = null,
                    imageUrl = chatMessage.link ?: "",
                    controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(chatMessage.time!!)
                )

                messages.add(dyteChatMessage)
            }

            2 -> {
                // A missing name or link becomes an empty string and a missing size becomes 0.
                dyteChatMessage = DyteFileMessage(
                    peerId = chatMessage.userId,
                    displayName = chatMessage.displayName,
                    read = false,
                    pluginId = null,
                    name = chatMessage.name ?: "",
                    time = controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(chatMessage.time!!),
                    link = chatMessage.link ?: "",
                    size = chatMessage.size ?: 0L
                )

                messages.add(dyteChatMessage)
            }

            else -> {
                DyteLogger.error(
                    "message type not supported $chatMessage"
                )
            }
        }

        return dyteChatMessage
    }

    /**
     * The permission check runs before the empty check, so a user without permission gets
     * UnsupportedOperationException even for "". A whitespace-only string such as " " is not empty
     * and is sent.
     */
    override fun sendMessage(message: String) {
        DyteLogger.info(
            "DyteChat.sendTextMessage"
        )

        if (!controllerContainer.presetController.canSendChatText()) {
            DyteLogger.error(
                "sendTextMessage::public_chat_permission_denied"
            )

            throw UnsupportedOperationException("not allowed to send text message")
        }

        if (message.isEmpty()) {
            DyteLogger.error(
                "sendTextMessage::message_can_not_be_empty"
            )

            throw IllegalArgumentException("message can not be empty")
        }

        // Launched asynchronously, so the method returns before the message is sent, and send
        // errors do not reach this caller.
        serialScope.launch {
            chatSocketHandler.sendTextMessage(message)
        }
    }

    /**
     * The permission check comes before resolving the Uri, so no file access is attempted for a
     * user who lacks permission.
     */
    override fun sendFileMessage(fileUri: Uri) {
        DyteLogger.info(
            "DyteChat.sendFileMessage"
        )

        if (!controllerContainer.presetController.canSendChatFile()) {
            DyteLogger.info(
                "sendFileMessage::chat_permission_denied"
            )

            throw UnsupportedOperationException("not allowed to send file message")
        }

        val platformFile = controllerContainer.platformUtilsProvider.platformUtils.getPlatformFile(fileUri)

        if (platformFile == null) {
            DyteLogger.info(
                "sendFileMessage::chat_read_file_failed"
            )
            // Thrown synchronously when platformUtils cannot resolve the Uri to a PlatformFile.
            throw Exception("Requested file doesn't exist or is missing read permission")
        }

        sendFileMessageInternal(platformFile)
    }

    override fun sendFileMessage(filePath: String) {
        DyteLogger.info(
            "DyteChat.sendFileMessage"
        )

        if (!controllerContainer.presetController.canSendChatFile()) {
            DyteLogger.info(
                "sendFileMessage::chat_permission_denied"
            )

            throw UnsupportedOperationException("not allowed to send file message")
        }

        val platformFile = controllerContainer.platformUtilsProvider.platformUtils.getPlatformFile(filePath)

        if (platformFile == null) {
            DyteLogger.info(
                "sendFileMessage::chat_read_file_failed"
            )
            throw Exception("Requested file doesn't exist or is missing read permission")
        }

        sendFileMessageInternal(platformFile)
    }

    /**
     * Images are gated by canSendChatFile, the same permission that file messages use.
     */
    override fun sendImageMessage(imageUri: Uri) {
        DyteLogger.info(
            "DyteChat.sendImageMessage"
        )

        if (!controllerContainer.presetController.canSendChatFile()) {
            DyteLogger.error(
                "sendImageMessage::permission_denied"
            )

            throw UnsupportedOperationException("not allowed to send file message")
        }

        val platformFile = controllerContainer.platformUtilsProvider.platformUtils.getPlatformFile(imageUri)

        if (platformFile == null) {
            DyteLogger.error(
                "sendImageMessage::required_argument_image_can_not_be_empty"
            )

            throw Exception( "Requested image doesn't exist or is missing read permission")
        }

        sendImageMessageInternal(platformFile)
    }

    /**
     * Same flow as the Uri overload, but a path that does not resolve throws without logging
     * first.
     */
    override fun sendImageMessage(imagePath: String) {
        DyteLogger.info(
            "DyteChat.sendImageMessage"
        )

        if (!controllerContainer.presetController.canSendChatFile()) {
            DyteLogger.error(
                "sendImageMessage::permission_denied"
            )

            throw UnsupportedOperationException("not allowed to send image message")
        }

        val platformFile = controllerContainer.platformUtilsProvider.platformUtils.getPlatformFile(imagePath)

        if (platformFile == null) {
            throw Exception("Requested image doesn't exist or is missing read permission")
        }

        sendImageMessageInternal(platformFile)
    }

    /**
     * The MIME check throws on the caller's thread. The presign, upload and socket send happen
     * later inside the launched coroutine.
     */
    private fun sendImageMessageInternal(file: PlatformFile) {
        if (file.mimeType !in ACCEPTED_IMAGE_TYPES) {
            DyteLogger.error(
                "sendImageMessage::image_type_not_supported"
            )

            throw UnsupportedOperationException("Unsupported image file found -> " + file.mimeType)
        }

        serialScope.launch {
            // Requests upload and download URLs keyed by file name and room; presignedUrl or its
            // data may be null, and the check below covers that case.
            val presignedUrl = presignedUrlApiService.getPresignedUrl2(
                file.name,
                controllerContainer.metaController.roomUuid,
            )

            val putLocation = presignedUrl?.data?.putLocation
            val getLocation = presignedUrl?.data?.getLocation

            // Both URLs must be present and non-blank: the file goes to putLocation and only
            // getLocation is shared in chat.
            if (!putLocation.isNullOrBlank() && !getLocation.isNullOrBlank()) {
                // No Content-Type header is set for image uploads, unlike sendFileMessageInternal.
                val uploadImageStatement = httpClient.prepareRequest {
                    url(putLocation)
                    setBody(file.content)
                    method = HttpMethod.Put
                }

                val uploadImageResponse = uploadImageStatement.execute()

                // Only status 200 counts as success, so a 201 or 204 response is treated as a
                // failed upload and no chat message is sent.
                if (uploadImageResponse.status.value != HttpStatusCode.OK.value) {
                    DyteLogger.error(
                        "sendImageMessage::failure_upload_image_file"
                    )

                    // Thrown inside the coroutine, after sendImageMessage has returned, so the
                    // original caller never receives it.
                    throw Exception("Failed to upload image")
                }

                // Sent over the socket only after a successful upload, so other peers never get a
                // link to content that was not stored.
                chatSocketHandler.sendImageMessage(getLocation)
            } else {
                DyteLogger.error(
                    "sendImageMessage::failure_get_presigned_url"
                )

                throw Exception("Failed to upload image")
            }
        }
    }

    /**
     * Same presign, PUT and socket-send sequence as for images, but with no MIME filter, and the
     * upload carries the file's Content-Type.
     */
    private fun sendFileMessageInternal(file: PlatformFile) {
        serialScope.launch {
            val presignedUrl = presignedUrlApiService.getPresignedUrl2(
                file.name,
                controllerContainer.metaController.roomUuid,
            )

            val putLocation = presignedUrl?.data?.putLocation
            val getLocation = presignedUrl?.data?.getLocation

            if (!putLocation.isNullOrBlank() && !getLocation.isNullOrBlank()) {
                val uploadFileStatement = httpClient.prepareRequest {
                    url(putLocation)
                    header(HttpHeaders.ContentType, file.mimeType)
                    setBody(file.content)
                    method = HttpMethod.Put
                }

                val uploadFileResponse = uploadFileStatement.execute()

                if (uploadFileResponse.status.value != HttpStatusCode.OK.value) {
                    DyteLogger.error(
                        "sendFileMessage::failure_upload_file"
                    )

                    throw Exception("Failed to upload file")
                }

                // Passes the file name and size along with the download URL, for the
                // DyteFileMessage fields on the receiving side.
                chatSocketHandler.sendFileMessage(
                    fileUrl = getLocation,
                    fileName = file.name,
                    fileSize = file.size
                )
            } else {
                DyteLogger.error(
                    "sendFileMessage::failure_get_presigned_url"
                )

                throw Exception("Failed to upload file")
            }
        }
    }

    /**
     * An HttpClient with default configuration; the lazy httpClient property is its only caller.
     */
    private fun createPrivateHttpClient(): HttpClient {
        return HttpClient {}
    }

    /**
     * The when has no else branch, so it relies on these three subclasses covering every
     * SocketChatMessage. The time is multiplied by 1000 before formatting, e.g. 1700000000 becomes
     * 1700000000000, whereas addMessage passes its time unscaled.
     */
    private fun SocketChatMessage.convertToDyteChatMessage(): DyteChatMessage {
        return when (this) {
            is TextSocketChatMessage -> DyteTextMessage(
                peerId = userId,
                displayName = displayName,
                read = read,
                pluginId = pluginId,
                message = message,
                time = controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(time * 1000)
            )
            is ImageSocketChatMessage -> DyteImageMessage(
                peerId = userId,
                displayName = displayName,
                read = read,
                pluginId = pluginId,
                imageUrl = link,
                time = controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(time * 1000)
            )
            is FileSocketChatMessage -> DyteFileMessage(
                peerId = userId,
                displayName = displayName,
                read = read,
                pluginId = pluginId,
                name = name,
                time = controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(time * 1000),
                link = link,
                size = size
            )
        }
    }
}
