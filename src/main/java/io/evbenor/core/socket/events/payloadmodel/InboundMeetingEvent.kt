/*
 * Pairs one inbound event type with its payload model.
 */
package io.evbenor.core.socket.events.payloadmodel

import io.evbenor.core.socket.events.InboundMeetingEventType

internal data class InboundMeetingEvent(
    val eventType: InboundMeetingEventType,
    val payload: BasePayloadModel
)
