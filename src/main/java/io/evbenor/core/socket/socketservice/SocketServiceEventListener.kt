package io.evbenor.core.socket.socketservice

/**
 * Receives the socket-service messages of the events it is subscribed to. eventId is the id the
 * message carried; payload is its raw protobuf bytes, or null when it came without one.
 */
interface SocketServiceEventListener {
    /**
     * Payload may be null, so check it before decoding the bytes.
     */
    fun onEvent(event: Int, eventId: String?, payload: ByteArray?)
}
