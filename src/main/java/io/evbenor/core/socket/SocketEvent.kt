package io.evbenor.core.socket

/**
 * The socket.io events a [Socket] reports, each typed by the data its listener receives; [read]
 * turns the raw socket.io arguments into that data.
 */
internal sealed class SocketEvent<T>(internal val read: (Array<out Any?>) -> T) {
    /**
     * Unit events ignore all their arguments.
     */
    object Connect : SocketEvent<Unit>({})
    object Connecting : SocketEvent<Unit>({})
    object Disconnect : SocketEvent<Unit>({})

    /** Carries the connect error, usually an Exception. */
    object Error : SocketEvent<Any>({ it.firstOrNull() ?: "socket error" })
    object Reconnect : SocketEvent<Unit>({})

    /** Carries the attempt number, counting from 1. */
    object ReconnectAttempt : SocketEvent<Int>({ it.firstOrNull() as? Int ?: 0 })
    /**
     * Ping and Pong both fire for the same received ping packet; see Socket.on.
     */
    object Ping : SocketEvent<Unit>({})
    object Pong : SocketEvent<Unit>({})

    /** Carries the data of a plain socket.io "message" event. */
    object Message : SocketEvent<Any>({ it.firstOrNull() ?: Unit })
}
