package io.evbenor.core.controllers

import io.evbenor.core.socket.SocketConnectionEvent

/**
 * Hears the room socket's connection state, already mapped from raw socket.io events.
 */
internal interface SocketConnectionEventListener {
    /**
     * Called inside SocketEventManager's synchronized submit, so events arrive one at a time.
     */
    fun onConnectionEvent(event: SocketConnectionEvent)
}
