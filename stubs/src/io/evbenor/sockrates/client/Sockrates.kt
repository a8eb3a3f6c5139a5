// Stands in for the socket-service client library (io.evbenor.sockrates.client), which can't be had:
// a small WebSocket client on OkHttp that carries message.v1.SocketMessage frames (binary protobuf).
package io.evbenor.sockrates.client

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import message.v1.SocketMessage
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class Sockrates(private val url: String, private val configuration: SockratesConfiguration) {
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var listener: SockratesWSListener? = null
    @Volatile private var state: WebSocketConnectionState? = null

    /** Replies awaited by requestResponse, keyed by message id; a null completion means the socket closed. */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<SocketMessage?>>()

    /** Opens the WebSocket and waits until it is open or has failed. */
    suspend fun connect(listener: SockratesWSListener): SockratesResult<Unit, String> {
        this.listener = listener
        if (state == WebSocketConnectionState.Connected) return SockratesResult.Success(Unit)
        val opened = CompletableDeferred<String?>()
        setState(WebSocketConnectionState.Connecting)
        val socketListener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@Sockrates) {} // waits for the assignment in connect
                setState(WebSocketConnectionState.Connected)
                opened.complete(null)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = receive(bytes)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                closed(webSocket, code, reason)
                opened.complete("closed $code $reason")
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                closed(webSocket, 1006, t.message ?: t.toString())
                opened.complete("failed: $t")
            }
        }
        // Held while assigning, so that no callback of the new socket runs before it is known.
        synchronized(this) { webSocket = http.newWebSocket(Request.Builder().url(url).build(), socketListener) }
        return opened.await()?.let { SockratesResult.Failure(it) } ?: SockratesResult.Success(Unit)
    }

    fun send(event: Int, id: String, payload: ByteArray?): SockratesResult<Unit, String> {
        val ws = webSocket
        if (ws == null || state != WebSocketConnectionState.Connected) return SockratesResult.Failure("socket not connected")
        return if (ws.send(frame(event, id, payload))) SockratesResult.Success(Unit) else SockratesResult.Failure("socket is closing")
    }

    /** Sends the message and waits for the message carrying the same id. */
    suspend fun requestResponse(event: Int, id: String, payload: ByteArray?): SockratesResult<SocketMessage, RequestResponseFailureReason> {
        val ws = webSocket
        if (ws == null || state != WebSocketConnectionState.Connected) {
            return SockratesResult.Failure(RequestResponseFailureReason.SocketNotConnected)
        }
        val reply = CompletableDeferred<SocketMessage?>()
        pending[id] = reply
        try {
            if (!ws.send(frame(event, id, payload))) return SockratesResult.Failure(RequestResponseFailureReason.Other("socket is closing"))
            val timeout = configuration.requestTimeoutMillis
            val message = withTimeoutOrNull(timeout) { reply.await() }
            return when {
                message != null -> SockratesResult.Success(message)
                reply.isCompleted -> SockratesResult.Failure(RequestResponseFailureReason.SocketNotConnected)
                else -> SockratesResult.Failure(RequestResponseFailureReason.ResponseTimeout(timeout))
            }
        } finally {
            pending.remove(id, reply)
        }
    }

    fun disconnect() {
        val ws = webSocket ?: return
        ws.close(1000, "disconnect")
        closed(ws, 1000, "disconnect")
    }

    /** Forgets the listener and fails the requests still waiting. */
    fun clear() {
        listener = null
        pending.values.forEach { it.complete(null) }
        pending.clear()
    }

    private fun frame(event: Int, id: String, payload: ByteArray?): ByteString =
        SocketMessage(event = event, id = id, payload = payload?.toByteString()).encodeByteString()

    private fun receive(bytes: ByteString) {
        val message = try {
            SocketMessage.ADAPTER.decode(bytes)
        } catch (e: IOException) {
            return
        }
        val waiting = pending.remove(message.id)
        if (waiting != null) waiting.complete(message) else listener?.onMessage(this, message)
    }

    private fun closed(ws: WebSocket, code: Int, reason: String) {
        synchronized(this) {
            // Callbacks of a socket that was already let go of change nothing.
            if (webSocket !== ws) return
            webSocket = null
        }
        pending.values.forEach { it.complete(null) }
        setState(WebSocketConnectionState.Disconnected(code, reason))
    }

    private fun setState(newState: WebSocketConnectionState) {
        state = newState
        listener?.onConnectionStateChanged(this, newState)
    }

    private companion object {
        val http = OkHttpClient()
    }
}
