/*
 * Checks that SocketMessageResponseParser.parseResponse reads a JSON text with type and payload,
 * sets the event type from type, and decodes payload into the matching model. A type it does not
 * support throws IllegalArgumentException, whose message names the raw type.
 */
package io.evbenor.core.socket

import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocketMessageResponseParserTest {
    private val parser = SocketMessageResponseParser()

    @Test
    fun peerJoinedTakesDisplayNameAndMetadataAndSkipsUnknownKeys() {
        // The payload also carries keys such as audioMuted and joinedAt that nothing asserts on;
        // parsing has to succeed with them present.
        val event = parser.parseResponse(
            """{"type":"websocket/peer-joined","payload":{"id":"p1","userId":"u1","displayName":"Ada",
            "audioMuted":true,"flags":{"recorder":false,"hiddenParticipant":true},
            "metadata":{"view_type":"GROUP_CALL","preset_name":"host"},"joinedAt":17}}"""
        )
        assertEquals(InboundMeetingEventType.WEB_SOCKET_PEER_JOINED, event.eventType)
        val peer = event.payload as WebSocketMeetingPeerUser
        // displayName in the JSON ends up as name on the model, and metadata.preset_name as
        // participantMetadata.presetName.
        assertEquals("Ada", peer.name)
        assertEquals(true, peer.flags?.hiddenParticipant)
        assertEquals(false, peer.flags?.recorder)
        assertEquals("host", peer.participantMetadata?.presetName)
    }

    @Test
    fun newChatMessage() {
        val event = parser.parseResponse(
            """{"type":"websocket/new-chat-message","payload":{"userId":"u1","displayName":"Ada","type":0,
            "message":"hello","time":1700000000000}}"""
        )
        assertEquals(InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE, event.eventType)
        // The whole payload is compared against a model built from just the fields the JSON
        // carries.
        assertEquals(
            WebSocketChatMessage(message = "hello", userId = "u1", displayName = "Ada", type = 0, time = 1700000000000),
            event.payload
        )
    }

    @Test
    fun pollsArriveKeyedByPollId() {
        val event = parser.parseResponse(
            """{"type":"websocket/get-polls","payload":{"polls":{"q1":{"id":"q1","question":"Tea?",
            "anonymous":false,"hideVotes":true,"createdBy":"Ada",
            "options":[{"text":"Yes","count":1,"votes":[{"id":"u2","name":"Bo"}]},{"text":"No","count":0,"votes":[]}]}}}}"""
        )
        // polls is a nullable map keyed by poll id, hence the !! before getValue("q1").
        val poll = (event.payload as WebSocketPollsModel).polls!!.getValue("q1")
        assertEquals("Tea?", poll.question)
        assertTrue(poll.hideVotes)
        // The options keep their JSON order, each with its text and count.
        assertEquals(listOf("Yes" to 1, "No" to 0), poll.options.map { it.text to it.count })
        assertEquals("Bo", poll.options[0].votes.single().name)
    }

    @Test
    fun unknownTypeIsRejected() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            parser.parseResponse("""{"type":"websocket/peer-vanished","payload":{}}""")
        }
        // The message is matched exactly, including the unsupported type string.
        assertEquals("event type not supported websocket/peer-vanished", error.message)
    }
}
