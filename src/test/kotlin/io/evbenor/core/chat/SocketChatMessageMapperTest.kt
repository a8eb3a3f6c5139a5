/*
 * Checks that both chat mappers turn their wire form into the same message subclasses, chosen by
 * type: 0 text, 1 image, 2 file. fromSocketServiceChatMessage reads the protobuf ChatMessage, and
 * fromSocketIoChatMessage reads the room node's WebSocketChatMessage. In both, an unknown type and
 * a text message without a message throw IllegalArgumentException.
 */
package io.evbenor.core.chat

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import socket.chat.ChatMessage

@RunWith(RobolectricTestRunner::class)
class SocketChatMessageMapperTest {

    /**
     * The time given here is already in seconds (1_700_000_000), and every message carries one
     * target user id.
     */
    private fun serviceMessage(type: Int, message: String) = ChatMessage(
        id = "m1", userId = "u1", displayName = "Ann", messageType = type, message = message,
        time = 1_700_000_000, pluginId = "p1", targetUserIds = listOf("u2")
    )

    /**
     * Here the time is in milliseconds (1_700_000_000_123), and name and size are set for every
     * type, not just for files.
     */
    private fun roomNodeMessage(type: Int, message: String? = null, link: String? = null) =
        WebSocketChatMessage(
            message = message, userId = "u1", displayName = "Ann", type = type, link = link,
            time = 1_700_000_000_123, name = "a.pdf", size = 2048
        )

    @Test
    fun socketServiceMessagesMapByType() {
        val text = SocketChatMessageMapper.fromSocketServiceChatMessage(serviceMessage(0, "hi"))
        text as TextSocketChatMessage
        assertEquals(listOf("hi", "m1", "u1", "p1"), listOf(text.message, text.id, text.userId, text.pluginId))
        // In the socket-service form the time comes through unchanged, as a Long.
        assertEquals(1_700_000_000L, text.time)
        assertEquals(listOf("u2"), text.targetUserIds)

        val image = SocketChatMessageMapper.fromSocketServiceChatMessage(serviceMessage(1, "https://x/i.png"))
        assertEquals("https://x/i.png", (image as ImageSocketChatMessage).link)

        // In the socket-service form a file travels as JSON text in message, and the mapper parses
        // link, name and size out of it.
        val file = SocketChatMessageMapper.fromSocketServiceChatMessage(
            serviceMessage(2, """{"link":"https://x/a.pdf","name":"a.pdf","size":2048}""")
        ) as FileSocketChatMessage
        assertEquals(listOf("https://x/a.pdf", "a.pdf"), listOf(file.link, file.name))
        assertEquals(2048L, file.size)
    }

    @Test
    fun roomNodeMessagesMapByTypeWithTimeInSeconds() {
        val text = SocketChatMessageMapper.fromSocketIoChatMessage(roomNodeMessage(0, message = "hi"))
        text as TextSocketChatMessage
        assertEquals("hi", text.message)
        // The 1_700_000_000_123 ms from the room node map to 1_700_000_000 seconds, so the last
        // 123 ms are dropped.
        assertEquals(1_700_000_000L, text.time)
        // The room-node form carries no target list, so targetUserIds is null.
        assertNull(text.targetUserIds)

        val image = SocketChatMessageMapper.fromSocketIoChatMessage(roomNodeMessage(1, link = "https://x/i.png"))
        assertEquals("https://x/i.png", (image as ImageSocketChatMessage).link)

        val file = SocketChatMessageMapper.fromSocketIoChatMessage(roomNodeMessage(2)) as FileSocketChatMessage
        // No link was given, so link maps to "", while name and size come from their own fields.
        assertEquals(listOf("", "a.pdf"), listOf(file.link, file.name))
        assertEquals(2048L, file.size)
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownSocketServiceTypeIsRejected() {
        SocketChatMessageMapper.fromSocketServiceChatMessage(serviceMessage(7, "hi"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownRoomNodeTypeIsRejected() {
        SocketChatMessageMapper.fromSocketIoChatMessage(roomNodeMessage(7, message = "hi"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun roomNodeTextWithoutMessageIsRejected() {
        // A type 0 message with a null message is rejected rather than mapped to empty text.
        SocketChatMessageMapper.fromSocketIoChatMessage(roomNodeMessage(0))
    }
}
