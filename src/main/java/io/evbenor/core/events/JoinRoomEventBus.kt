package io.evbenor.core.events

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Both ends of the join-room event. The latest join is replayed, so a collector that starts after
 * the room was joined still sees it; publish never waits on slow collectors.
 */
internal class JoinRoomEventBus : JoinRoomEventPublisher, JoinRoomEventReceiver {
    /**
     * replay = 1 with DROP_OLDEST means emit never suspends; a later join replaces the stored one,
     * so a new collector sees only the latest.
     */
    private val events = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override val joinRoomEvent: Flow<Unit> = events.asSharedFlow()

    override suspend fun publish() {
        events.emit(Unit)
    }
}
