/*
 * Mirrors the sockrates client's connection states in a sealed hierarchy owned by this package.
 * Close code, reason and attempt numbers are copied across unchanged.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.sockrates.client.WebSocketConnectionState

sealed class SocketServiceConnectionState {
    object Connected : SocketServiceConnectionState()

    /**
     * Code and reason are taken as-is from the library's Disconnected state.
     */
    data class Disconnected(val code: Int, val reason: String) : SocketServiceConnectionState()

    data class AttemptingReconnect(val attemptNumber: Int) : SocketServiceConnectionState()

    object Reconnecting : SocketServiceConnectionState()

    data class ReconnectAttemptFailed(val attemptNumber: Int) : SocketServiceConnectionState()

    object Reconnected : SocketServiceConnectionState()

    object ReconnectFailed : SocketServiceConnectionState()

    companion object {
        /**
         * Singleton states are matched by equality, and states that carry data are matched with
         * is. Any state not listed, such as a subtype the library adds later, falls to the else
         * branch and throws IllegalArgumentException rather than being mapped.
         */
        fun createFromSockratesConnectionState(webSocketConnectionState: WebSocketConnectionState): SocketServiceConnectionState =
            when (webSocketConnectionState) {
                WebSocketConnectionState.Connected -> Connected
                is WebSocketConnectionState.Disconnected -> Disconnected(webSocketConnectionState.code, webSocketConnectionState.reason)
                is WebSocketConnectionState.AttemptingReconnect -> AttemptingReconnect(webSocketConnectionState.attemptNumber)
                WebSocketConnectionState.Reconnecting -> Reconnecting
                is WebSocketConnectionState.ReconnectAttemptFailed -> ReconnectAttemptFailed(webSocketConnectionState.attemptNumber)
                WebSocketConnectionState.Reconnected -> Reconnected
                WebSocketConnectionState.ReconnectFailed -> ReconnectFailed
                else -> throw IllegalArgumentException("$webSocketConnectionState connection state not supported")
            }
    }
}
