/*
 * Callbacks for livestream start, end, error, viewer and stage counts and state changes. Each
 * method defaults to a no-op, so implementers override only the events they need.
 */
package io.evbenor.core.listeners

import io.evbenor.core.controllers.DyteLivestreamData

interface DyteLiveStreamEventsListener {
    fun onLiveStreamStarting() = Unit
    fun onLiveStreamStarted() = Unit
    fun onLiveStreamEnding() = Unit
    fun onLiveStreamEnded() = Unit
    fun onLiveStreamErrored() = Unit
    fun onViewerCountUpdated(count: Int) = Unit
    fun onStageCountUpdated(count: Int) = Unit
    fun onLiveStreamStateUpdate(data: DyteLivestreamData) = Unit
}
