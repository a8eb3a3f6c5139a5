package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent

/**
 * Hears parsed room socket messages of the event types it was registered for.
 */
internal interface SocketMessageEventListener {
    /**
     * Awaited in turn by submitMessageEvent; suspending here holds back later listeners of the
     * event.
     */
    suspend fun onMessageEvent(event: InboundMeetingEvent)
}
