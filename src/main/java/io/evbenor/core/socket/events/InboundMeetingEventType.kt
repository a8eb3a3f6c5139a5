/*
 * Lists each meeting event type that can arrive over the socket. Each enum constant is tied to a
 * string of the form "websocket/<name>". The type field is the only data a constant holds, and the
 * enum has no lookup method of its own, so a received string can be matched to a constant only by
 * comparing it with type.
 */
package io.evbenor.core.socket.events

/**
 * Every type string starts with "websocket/" followed by a kebab-case name. That name need not
 * echo the constant name, so searching by constant and searching by string can lead to different
 * entries.
 */
internal enum class InboundMeetingEventType(val type: String) {
    WEB_SOCKET_ROOM_STATE(type = "websocket/room-state"),
    WEB_SOCKET_ROUTER_CAPABILITY(type = "websocket/router-capability"),
    WEB_SOCKET_CREATE_TRANSPORT(type = "websocket/create-transport"),
    WEB_SOCKET_JOIN_ROOM(type = "websocket/join-room"),

    WEB_SOCKET_PEER_JOINED(type = "websocket/peer-joined"),
    /**
     * The string ends in peer-closed, not peer-left.
     */
    WEB_SOCKET_PEER_LEFT(type = "websocket/peer-closed"),

    WEB_SOCKET_ACTIVE_SPEAKER(type = "websocket/active-speaker"),
    WEB_SOCKET_NO_ACTIVE_SPEAKER(type = "websocket/no-active-speaker"),

    /**
     * The string is pin-peer, with the verb first, unlike the other peer-* strings.
     */
    WEB_SOCKET_PEER_PINNED(type = "websocket/pin-peer"),

    WEB_SOCKET_RECORDING_STARTED(type = "websocket/recording-started"),
    WEB_SOCKET_RECORDING_STOPPED(type = "websocket/recording-stopped"),

    WEB_SOCKET_WAITLIST_PEER_ADDED(type = "websocket/waitlist-peer-added"),
    /**
     * The accepted and rejected strings drop the -peer part that the added and closed strings
     * carry.
     */
    WEB_SOCKET_WAITLIST_PEER_ACCEPTED(type = "websocket/waitlist-accepted"),
    WEB_SOCKET_WAITLIST_PEER_REJECTED(type = "websocket/waitlist-rejected"),
    WEB_SOCKET_WAITLIST_PEER_CLOSED(type = "websocket/waitlist-peer-closed"),

    WEB_SOCKET_SELECTED_PEERS(type = "websocket/selected-peers"),

    WEB_SOCKET_NEW_CONSUMER(type = "websocket/new-consumer"),
    WEB_SOCKET_RESUME_CONSUMER(type = "websocket/consumer-resumed"),
    WEB_SOCKET_CLOSE_CONSUMER(type = "websocket/consumer-closed"),
    WEB_SOCKET_PAUSE_CONSUMER(type = "websocket/consumer-paused"),

    WEB_SOCKET_CONNECT_TRANSPORT(type = "websocket/connect-transport"),
    WEB_SOCKET_PRODUCER_CONNECT(type = "websocket/producer-connect"),
    WEB_SOCKET_PRODUCER_CLOSED(type = "websocket/producer-closed"),


    WEB_SOCKET_PEER_MUTED(type = "websocket/peer-muted"),
    WEB_SOCKET_PEER_UNMUTED(type = "websocket/peer-unmuted"),

    WEB_SOCKET_MUTE_ALL_VIDEO(type = "websocket/mute-all-video"),
    /**
     * Audio uses the bare mute-all string, while video has its own -video suffix.
     */
    WEB_SOCKET_MUTE_ALL_AUDIO(type = "websocket/mute-all"),

    WEB_SOCKET_DISABLE_VIDEO(type = "websocket/disable-video"),
    WEB_SOCKET_DISABLE_AUDIO(type = "websocket/disable-audio"),

    /**
     * Constants named ON_ carry get- and update- strings; for example, ON_CHAT_MESSAGES maps to
     * get-chat-messages.
     */
    WEB_SOCKET_ON_CHAT_MESSAGES(type = "websocket/get-chat-messages"),
    WEB_SOCKET_ON_CHAT_MESSAGE(type = "websocket/new-chat-message"),

    WEB_SOCKET_ON_POLL(type = "websocket/update-poll"),
    WEB_SOCKET_ON_POLLS(type = "websocket/get-polls"),

    WEB_SOCKET_GET_PAGE(type = "websocket/get-page"),

    WEB_SOCKET_KICKED(type = "websocket/kicked"),

    WEB_SOCKET_STARTED_PRESENTING(type = "websocket/started-presenting"),
    WEB_SOCKET_STOPPED_PRESENTING(type = "websocket/stopped-presenting"),

    WEB_SOCKET_PEER_STARTED_PRESENTING(type = "websocket/peer-started-presenting"),
    WEB_SOCKET_PEER_STOPPED_PRESENTING(type = "websocket/peer-stopped-presenting"),

    WEB_SOCKET_PEER_ADDED_TO_STAGE(type = "websocket/peer-added-to-stage"),
    WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE(type = "websocket/peer-rejected-to-join-stage"),

    WEB_SOCKET_PEER_REMOVED_FROM_STAGE(type = "websocket/peer-removed-from-stage"),

    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_WITHDRAWN(type = "websocket/request-to-join-stage-peer-withdrawn"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED(type = "websocket/request-to-join-stage-peer-added"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED(type = "websocket/request-to-join-stage-accepted"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_REJECTED(type = "websocket/request-to-join-stage-rejected"),
    WEB_SOCKET_REMOVED_FROM_STAGE(type = "websocket/removed-from-stage"),

    /**
     * The strings put the verb first (enable-plugin, disable-plugin), the reverse of the
     * PLUGIN_ENABLED and PLUGIN_DISABLED names.
     */
    WEB_SOCKET_PLUGIN_ENABLED(type = "websocket/enable-plugin"),
    WEB_SOCKET_PLUGIN_DISABLED(type = "websocket/disable-plugin"),
    WEB_SOCKET_PLUGIN_EVENT(type = "websocket/plugin-event"),
    WEB_SOCKET_PLUGIN_DATA(type = "websocket/plugin-data"),

    /**
     * This is the last constant and has no trailing comma, so any entry added after it needs a
     * comma here.
     */
    WEB_SOCKET_ROOM_MESSAGE(type = "websocket/room-message")
}
