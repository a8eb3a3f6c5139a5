package io.evbenor.core.socket.events.payloadmodel

internal enum class OutboundMeetingEvents(val eventName: String) {
    SEND_MESSAGE(eventName = "event://send-message")
}
