/*
 * Socket connection options: optional query parameters and a transport defaulting to DEFAULT.
 */
package io.evbenor.core.socket

data class SocketOptions(
    val queryParams: Map<String, String>?,
    val transport: Transport = Transport.DEFAULT
) {
    enum class Transport { WEBSOCKET, POLLING, DEFAULT }
}
