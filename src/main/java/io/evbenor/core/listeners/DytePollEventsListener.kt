package io.evbenor.core.listeners

import io.evbenor.core.feat.DytePollMessage

/**
 * A new poll is followed by onPollUpdates with the complete list.
 */
interface DytePollEventsListener {
    fun onNewPoll(poll: DytePollMessage) = Unit
    /**
     * pollItems holds every poll, not only the changed one.
     */
    fun onPollUpdates(pollItems: List<DytePollMessage>) = Unit
}
