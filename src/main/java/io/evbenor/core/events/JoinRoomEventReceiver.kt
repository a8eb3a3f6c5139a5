package io.evbenor.core.events

import kotlinx.coroutines.flow.Flow

/**
 * Emits once per room join, so collectors can reload what the room holds.
 */
interface JoinRoomEventReceiver {
    /**
     * From JoinRoomEventBus, a new collector first gets the last join replayed.
     */
    val joinRoomEvent: Flow<Unit>
}
