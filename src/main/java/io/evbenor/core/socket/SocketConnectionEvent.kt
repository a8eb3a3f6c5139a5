/*
 * Connection lifecycle states reported to callers, covering the first connection and reconnection;
 * variants are singletons unless they carry a close code, reason or attempt number.
 */
package io.evbenor.core.socket

sealed class SocketConnectionEvent {
    object Connecting: SocketConnectionEvent()
    object Connected: SocketConnectionEvent()
    data class Disconnected(val code: Int, val reason: String): SocketConnectionEvent()
    object ConnectionFailed: SocketConnectionEvent()

    object Reconnecting: SocketConnectionEvent()
    data class ReconnectionAttempt(val attemptNumber: Int): SocketConnectionEvent()
    data class ReconnectionAttemptFailed(val attemptNumber: Int): SocketConnectionEvent()
    object Reconnected: SocketConnectionEvent()
    object ReconnectionFailed: SocketConnectionEvent()
}
