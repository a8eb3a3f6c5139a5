package io.evbenor.core.socket

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.emitter.Emitter
import io.socket.engineio.client.Transport
import io.socket.engineio.client.transports.Polling
import io.socket.engineio.client.transports.WebSocket
import io.socket.engineio.parser.Packet
import java.net.URI
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A socket.io (Engine.IO 4) connection to [url], on the served socket.io client. [configure]
 * registers the listeners before anything can connect. Listeners run on the client's event thread.
 */
internal class Socket(url: String, options: SocketOptions, configure: (Socket) -> Unit) {
    /**
     * Query keys and values are URL-encoded and joined with "&", so {a=1, b=x y} gives a=1&b=x+y.
     * With no query params the query is null.
     */
    private val socket = IO.socket(
        URI.create(url),
        IO.Options.builder()
            // A fresh manager each time, so a refreshed URL never reuses a cached connection.
            .setForceNew(true)
            .setQuery(options.queryParams?.entries?.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            })
            .setTransports(
                when (options.transport) {
                    SocketOptions.Transport.WEBSOCKET -> arrayOf(WebSocket.NAME)
                    SocketOptions.Transport.POLLING -> arrayOf(Polling.NAME)
                    // DEFAULT opens with polling, and socket.io may then upgrade the connection to
                    // WebSocket.
                    SocketOptions.Transport.DEFAULT -> arrayOf(Polling.NAME, WebSocket.NAME)
                }
            )
            .build()
    )
    /**
     * socket.io has no connecting event of its own, so Connecting listeners are kept here and run
     * by connect().
     */
    private val connectingListeners = mutableListOf<() -> Unit>()

    init {
        // This init block comes after socket and connectingListeners, so configure can already
        // register every event.
        configure(this)
    }

    val isConnected: Boolean
        get() = socket.connected()

    fun connect() {
        // Unlike the other events, Connecting listeners run on the caller's thread before the
        // connection starts.
        connectingListeners.forEach { it() }
        socket.connect()
    }

    fun disconnect() {
        socket.disconnect()
    }

    fun <T> on(event: SocketEvent<T>, listener: (Socket, T) -> Unit) {
        // read turns the raw socket.io arguments into the event's data before the listener sees
        // them.
        val call = Emitter.Listener { args -> listener(this, event.read(args)) }
        when (event) {
            SocketEvent.Connect -> socket.on(io.socket.client.Socket.EVENT_CONNECT, call)
            SocketEvent.Connecting -> connectingListeners.add { call.call() }
            SocketEvent.Disconnect -> socket.on(io.socket.client.Socket.EVENT_DISCONNECT, call)
            SocketEvent.Error -> socket.on(io.socket.client.Socket.EVENT_CONNECT_ERROR, call)
            SocketEvent.Reconnect -> socket.io().on(Manager.EVENT_RECONNECT, call)
            SocketEvent.ReconnectAttempt -> socket.io().on(Manager.EVENT_RECONNECT_ATTEMPT, call)
            // Engine.IO 4 heartbeats come from the server: each ping packet is received (Ping) and
            // answered at once by the client's pong (Pong).
            SocketEvent.Ping, SocketEvent.Pong -> socket.io().on(Manager.EVENT_TRANSPORT) { transport ->
                (transport[0] as Transport).on(Transport.EVENT_PACKET) { packet ->
                    if ((packet[0] as Packet<*>).type == Packet.PING) call.call()
                }
            }
            // The plain socket.io "message" event, separate from the custom events of on(String,
            // ...).
            SocketEvent.Message -> socket.on("message", call)
        }
    }

    /**
     * Listens to a custom event; the listener gets the first argument as text and a callback that
     * acknowledges the event when the server asked for an ack.
     */
    fun on(event: String, listener: (Socket, String, () -> Unit) -> Unit) {
        // An ack, when the server asks for one, is the last argument, and the callback does
        // nothing without one. With no arguments the text is "null".
        socket.on(event) { args ->
            val ack = args.lastOrNull() as? Ack
            listener(this, args.firstOrNull().toString()) { ack?.call() }
        }
    }

    /**
     * Emits [data] and suspends until the server acknowledges; returns the ack's first argument as
     * text, or null when the ack carries none.
     */
    suspend fun emitAck(event: String, data: String): String? = suspendCancellableCoroutine { cont ->
        socket.emit(event, arrayOf<Any>(data), Ack { args -> cont.resume(args.firstOrNull()?.toString()) })
    }

    /**
     * Emits [data] with an ack request and returns at once; the ack is ignored.
     */
    fun emitAckAsync(event: String, data: String) {
        // The empty Ack still sends the event with an ack id, so the server may answer, but the
        // answer is dropped.
        socket.emit(event, arrayOf<Any>(data), Ack { })
    }
}
