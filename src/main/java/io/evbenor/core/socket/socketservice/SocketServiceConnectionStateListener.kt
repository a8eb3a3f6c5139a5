/*
 * Callback for socket-service connection state changes.
 */
package io.evbenor.core.socket.socketservice

interface SocketServiceConnectionStateListener {
    fun onConnectionStateChanged(connectionState: SocketServiceConnectionState)
}
