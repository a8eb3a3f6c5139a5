/*
 * Tests DefaultSocketService against a MockWebServer WebSocket endpoint. setUp queues a single
 * upgrade response and connects the service. It then checks the query the service sent: room,
 * peer, token and the media flag. The server listener decodes each binary frame as a
 * SocketMessage, keeps it in requests, and answers only ECHO, with the payload prefixed by
 * "pong:". serverSocket gives tests the server's end of the connection, so they can push frames to
 * the service. tearDown disconnects, clears and closes in that order.
 */
package io.evbenor.core.socket.socketservice

import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import message.v1.SocketMessage
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DefaultSocketService against a WebSocket endpoint on loopback that answers ECHO and ignores SILENT. */
@RunWith(RobolectricTestRunner::class)
class DefaultSocketServiceTest {
    private val server = MockWebServer()
    /**
     * Frames reach this queue from the server's thread and are read by the test thread.
     */
    private val requests = LinkedBlockingQueue<SocketMessage>()
    /**
     * This completes once the server side opens; tests wait on it before pushing frames.
     */
    private val serverSocket = CompletableFuture<WebSocket>()
    private lateinit var service: DefaultSocketService

    @Before
    fun setUp() {
        // Only one upgrade response is queued, so the server serves a single connection.
        server.enqueue(MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                serverSocket.complete(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val request = SocketMessage.ADAPTER.decode(bytes)
                requests.add(request)
                if (request.event == ECHO) {
                    // copy keeps the request's id and event and replaces only the payload: "ping"
                    // comes back as "pong:ping".
                    webSocket.send(request.copy(payload = "pong:${request.payload!!.utf8()}".encodeUtf8()).encodeByteString())
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the close with the same code completes the close handshake from the
                // server side.
                webSocket.close(code, null)
            }
        }).build())
        server.start()
        // The peer id, room id and token become the peerID, roomID and authToken query parameters,
        // and the last argument becomes useMediaV2=true.
        service = DefaultSocketService("ws://${server.hostName}:${server.port}", "peer1", "room1", "token1", true)
        // connect is a suspend call, so runBlocking waits for it before the upgrade request is
        // checked.
        runBlocking { service.connect() }
        assertEquals("/ws?roomID=room1&peerID=peer1&authToken=token1&useMediaV2=true", server.takeRequest().target)
    }

    @After
    fun tearDown() {
        runBlocking { service.disconnect() }
        service.clear()
        server.close()
    }

    @Test
    fun subscribedListenerReceivesPushedEvent() {
        val received = LinkedBlockingQueue<Pair<Int, String>>()
        service.subscribe(PUSH, object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                received.add(event to payload!!.decodeToString())
            }
        })
        val push = SocketMessage(event = PUSH, id = "server-1", payload = "hello".encodeUtf8())
        // get waits up to 5 seconds for the server side to open before sending the frame.
        serverSocket.get(5, TimeUnit.SECONDS).send(push.encodeByteString())
        assertEquals(PUSH to "hello", received.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun refreshUrlLetsGoOfTheConnectedClient() {
        val received = LinkedBlockingQueue<Int>()
        service.subscribe(PUSH, object : SocketServiceEventListener {
            override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
                received.add(event)
            }
        })
        // After refreshUrl("peer2"), a frame pushed over the first connection must not reach the
        // listener within 1 second.
        service.refreshUrl("peer2")
        serverSocket.get(5, TimeUnit.SECONDS).send(SocketMessage(event = PUSH, id = "server-1").encodeByteString())
        assertNull(received.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun requestResponseReturnsReplyPayload() {
        val reply = runBlocking { service.requestResponse(ECHO, "ping".encodeToByteArray()) }
        assertEquals("pong:ping", reply!!.decodeToString())
        // The generated message id is "<peerId>-<5 characters>".
        assertEquals(11, requests.poll()!!.id.length)
    }

    @Test
    fun requestWithoutReplyTimesOut() {
        try {
            // SILENT gets no reply, so requestResponse must end with ResponseTimeoutException; the
            // catch then confirms that the request did reach the server.
            runBlocking { service.requestResponse(SILENT, null) }
            fail("expected ResponseTimeoutException")
        } catch (e: ResponseTimeoutException) {
            assertEquals(SILENT, requests.poll()!!.event)
        }
    }

    private companion object {
        /**
         * The server listener replies only to ECHO, and no reply ever goes out for SILENT or PUSH.
         */
        const val PUSH = 0x30003
        const val ECHO = 0x1000014
        const val SILENT = 0x1000001
    }
}
