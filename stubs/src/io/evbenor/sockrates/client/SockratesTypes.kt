// Stands in for the socket-service client library (io.evbenor.sockrates.client), which can't be had:
// the types its client hands to the SDK, written from the SDK's own calls.
package io.evbenor.sockrates.client

import message.v1.SocketMessage

/** requestTimeoutMillis: how long requestResponse waits for the reply carrying its message id. */
class SockratesConfiguration(val requestTimeoutMillis: Long = 5_000)

sealed class SockratesResult<out T, out E> {
    data class Success<out T>(val value: T) : SockratesResult<T, Nothing>()

    data class Failure<out E>(val reason: E) : SockratesResult<Nothing, E>()
}

sealed class RequestResponseFailureReason {
    data class ResponseTimeout(val timeoutInMillis: Long) : RequestResponseFailureReason()

    object SocketNotConnected : RequestResponseFailureReason()

    data class Other(val message: String) : RequestResponseFailureReason()
}

/** This client does not reconnect by itself; the reconnect states are never reported by it. */
sealed class WebSocketConnectionState {
    object Connecting : WebSocketConnectionState()

    object Connected : WebSocketConnectionState()

    data class Disconnected(val code: Int, val reason: String) : WebSocketConnectionState()

    data class AttemptingReconnect(val attemptNumber: Int) : WebSocketConnectionState()

    object Reconnecting : WebSocketConnectionState()

    data class ReconnectAttemptFailed(val attemptNumber: Int) : WebSocketConnectionState()

    object Reconnected : WebSocketConnectionState()

    object ReconnectFailed : WebSocketConnectionState()
}

interface SockratesWSListener {
    fun onConnectionStateChanged(client: Sockrates, newState: WebSocketConnectionState) {}

    /** Every received message that is not the reply to a pending requestResponse. */
    fun onMessage(client: Sockrates, message: SocketMessage) {}
}
