package io.evbenor.core.socket

import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent

/**
 * Decodes one raw room-node frame ({"type": ..., "payload": {...}}) into a typed event.
 */
internal interface ISocketMessageResponseParser {
    /**
     * Takes the raw text of a single frame. Its type field decides which payload model the payload
     * becomes.
     */
    fun parseResponse(response: String): InboundMeetingEvent
}
