/*
 * Lists the requests this side can send over the socket. Each constant is paired with a camelCase
 * string that has no prefix, unlike the websocket/ strings of the inbound types. Some requests
 * have inbound counterparts worded differently, such as GET_ROOM_STATE beside
 * websocket/room-state.
 */
package io.evbenor.core.socket.events

internal enum class OutboundMeetingEventType(val type: String) {
    GET_ROOM_STATE(type = "getRoomState"),
    GET_ROUTER_RTP_CAPABILITIES(type = "getRouterRtpCapabilities"),
    CREATE_WEB_RTC_TRANSPORT(type = "createWebRtcTransport"),
    JOIN_ROOM(type = "joinRoom"),

    CONNECT_WEB_RTC_TRANSPORT(type = "connectWebRtcTransport"),

    PRODUCE(type = "produce"),

    PAUSE_PRODUCER(type = "pauseProducer"),
    RESUME_PRODUCER(type = "resumeProducer"),
    /**
     * MUTE_VIDEO sends closeProducer, while the pauseProducer and resumeProducer strings belong to
     * the two constants above it.
     */
    MUTE_VIDEO(type = "closeProducer"),

    MUTE_SELF_AUDIO(type = "muteSelf"),
    UN_MUTE_SELF_AUDIO(type = "unmuteSelf"),

    GET_CHAT_MESSAGES(type = "getChatMessages"),
    SEND_CHAT_MESSAGE(type = "chatMessage"),

    VOTE_POLL(type = "votePoll"),
    GET_POLLS(type = "getPolls"),
    NEW_POLL(type = "newPoll"),

    GET_PAGE(type = "getPage"),

    MUTE_ALL_VIDEO(type = "muteAllVideo"),
    /**
     * The audio mute-all string and the peer audio mute string (MUTE_PEER_AUDIO below) both end in
     * New.
     */
    MUTE_ALL_AUDIO(type = "muteAllNew"),
    KICK_ALL(type = "kickAll"),


    MUTE_PEER_AUDIO(type = "disableAudioPeerNew"),
    MUTE_PEER_VIDEO(type = "disableVideoPeer"),
    KICK_PEER(type = "kick"),

    ADD_ROOM_PLUGIN(type = "addPlugin"),

    REMOVE_ROOM_PLUGIN(type = "removePlugin"),

    PIN_PARTICIPANT(type = "pinPeer"),

    START_PRESENTING(type = "startPresenting"),
    STOP_PRESENTING(type = "stopPresenting"),

    /**
     * Accept sends the plural acceptAllRequestToJoinStage, while reject sends the singular
     * rejectRequestToJoinStage.
     */
    ACCEPT_PRESENTING_REQUEST(type = "acceptAllRequestToJoinStage"),
    REJECT_PRESENTING_REQUEST(type = "rejectRequestToJoinStage"),
    REMOVE_PEER_FROM_STAGE(type = "removePeerFromStage"),

    REQUEST_TO_JOIN_STAGE(type = "requestToJoinStage"),
    WITHDRAW_REQUEST_TO_JOIN_STAGE(type = "withdrawRequestToJoinStage"),

    ACCEPT_WAITLIST_REQUEST(type = "acceptWaitingRequest"),
    REJECT_WAITLIST_REQUEST(type = "rejectWaitingRequest"),

    ROOM_MESSAGE(type = "roomMessage"),
}
