/*
 * Declares an event-coded socket: each event is an Int id, as built in SocketServiceUtils, and
 * each payload is raw bytes. requestResponse waits for a reply, while send does not. Listeners are
 * added and removed per event id, and separately for connection state.
 */
package io.evbenor.core.socket.socketservice

import java.util.concurrent.CancellationException

internal interface SocketService {
    suspend fun connect()
    suspend fun disconnect()

    /**
     * Declares the exceptions for Java callers, since Kotlin has no checked exceptions.
     */
    @Throws(
        ResponseTimeoutException::class,
        CancellationException::class,
    )
    /**
     * Unlike send, payload has no default here, so callers must pass it even when it is null.
     */
    suspend fun requestResponse(
        event: Int,
        payload: ByteArray?,
        messageId: String? = null
    ): ByteArray?

    suspend fun send(
        event: Int,
        payload: ByteArray? = null,
        messageId: String? = null
    )

    fun subscribe(
        event: Int,
        listener: SocketServiceEventListener
    )

    fun unsubscribe(event: Int, listener: SocketServiceEventListener)

    fun addConnectionStateListener(listener: SocketServiceConnectionStateListener)

    fun removeConnectionStateListener(listener: SocketServiceConnectionStateListener)

    fun clear()

    fun refreshUrl(peerId: String)
}
