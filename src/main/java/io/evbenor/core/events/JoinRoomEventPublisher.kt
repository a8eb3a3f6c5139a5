package io.evbenor.core.events

/**
 * Told by the room-joining controllers each time the local peer has joined the room.
 */
interface JoinRoomEventPublisher {
    /**
     * With JoinRoomEventBus this returns at once and never waits on collectors.
     */
    suspend fun publish()
}
