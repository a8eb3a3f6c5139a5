/*
 * Lists the poll operations, each with a socket event id built from base 3 and its slug.
 */
package io.evbenor.core.polls

import io.evbenor.core.socket.socketservice.SocketServiceUtils

internal enum class PollSocketEvent(slug: Int) {
    CREATE_POLL(0),
    GET_POLLS(1),
    VOTE_POLL(2),
    UPDATE_POLL(3);

    private val base = 3

    val id: Int = SocketServiceUtils.generateSocketEventId(base, slug)
}
