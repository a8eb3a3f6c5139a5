/*
 * Lists chat socket events; each id comes from SocketServiceUtils, which combines the shared base
 * 1 with the event's slug.
 */
package io.evbenor.core.chat

import io.evbenor.core.socket.socketservice.SocketServiceUtils

internal enum class ChatSocketEvent(slug: Int) {
    GET_MESSAGES(0),
    SEND_MESSAGE_TO_ROOM(1),
    SEND_MESSAGE_TO_PEERS(2),
    EDIT_MESSAGE(3),
    DELETE_MESSAGE(4),
    ;

    private val base: Int = 1
    val id: Int = SocketServiceUtils.generateSocketEventId(base, slug)
}
