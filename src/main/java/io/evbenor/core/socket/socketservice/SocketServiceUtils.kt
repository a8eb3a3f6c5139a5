/*
 * Builds the Int event ids used with SocketService. Room events add a base, shifted into the upper
 * 16 bits, to their slug. Media events OR their slug into the fixed 0x01000000 bit. Each enum
 * entry computes its id once, when the entry is constructed.
 */
package io.evbenor.core.socket.socketservice

internal object SocketServiceUtils {
    // Event base goes in the upper 16 bits, slug in the lower bits
    fun generateSocketEventId(
        eventBase: Int,
        slug: Int
    ): Int = (eventBase shl 0x10) + slug

    enum class RoomEvent(slug: Int) {
        GET_PEER_INFO(0x0),
        UPDATE_PEER_INFO(0x1),
        GET_ROOM_PEERS_INFO(0x2),
        JOIN_ROOM(0x3),
        LEAVE_ROOM(0x4),
        GET_ROOM_INFO(0x5),
        UPDATE_ROOM_INFO(0x6),
        CLOSE_ROOM(0x7),
        STARTED(0x8),
        STOPPED(0x9),
        ERRORED(0xa),
        GET_STAGE_PEERS(0xb),
        GET_STAGE_REQUESTS(0xc),
        REQUEST_STAGE_ACCESS(0xd),
        CANCEL_STAGE_REQUEST(0xe),
        GRANT_STAGE_REQUEST(0xf),
        DENY_STAGE_REQUEST(0x10),
        ROOM_PEER_COUNT(0x11),
        JOIN_STAGE(0x12),
        LEAVE_STAGE(0x13),
        BROADCAST_MESSAGE(0x1d);

        private var base: Int = 0
        /**
         * id is computed at construction with base still 0, so it equals the slug; for example,
         * JOIN_STAGE.id is 0x12. The helper uses addition, so a slug of 0x10000 or more would
         * carry into the base bits; with base 2 and slug 3, the result would be 0x20003.
         */
        val id = generateSocketEventId(base, slug)
    }

    enum class MediaEvent(slug: Int) {
        UNKNOWN(0x00),
        CREATE_WEBRTC_TRANSPORT(0x01),
        PRODUCE(0x02),
        CONSUME(0x03),
        TOGGLE_PRODUCER(0x04),
        TOGGLE_CONSUMER(0x05),
        CLOSE_PRODUCER(0x06),
        CLOSE_CONSUMER(0x07),
        JOIN_ROOM(0x10),
        LEAVE_ROOM(0x11),
        SELECTED_PEER(0x12),
        GLOBAL_PIN_PEER(0x13),
        SELF_JOIN_COMPLETE(0x14),
        PEER_JOINED_BROADCAST(0x19),
        PEER_LEAVE_BROADCAST(0x1A),
        PEER_PRODUCER_CREATE_BROADCAST(0x1B),
        PEER_PRODUCER_TOGGLE_BROADCAST(0x1C),
        PEER_PRODUCER_CLOSE_BROADCAST(0x1D),
        GLOBAL_PEER_PIN_BROADCAST(0x1E),
        RECORDING_STARTED_BROADCAST(0x1F),
        RECORDING_STOPPED_BROADCAST(0x20),
        SELECTED_PEER_DIFF(0x28),
        RENEGOTIATE_SESSION_DESCRIPTION(0x32),
        KICK_PEER(0x5A),
        KICK_ALL(0x5B),
        HOST_CONTROL_PEER(0x5D),
        HOST_CONTROL_ALL_PEERS(0x5E);

        /**
         * For example, KICK_PEER (0x5A) gets 0x0100005A. Room ids stay far below 0x01000000, so
         * entries with the same name get distinct ids; for JOIN_ROOM these are 0x3 and 0x01000010.
         */
        val id =
            generateMediaEventId(slug)
    }

    // Media events live under a fixed high-bit namespace
    fun generateMediaEventId(slug: Int): Int = 0x01000000 or slug
}
