/*
 * Callbacks for meeting recording: started, ended, a failed stop with its exception, and each
 * recording state update.
 */
package io.evbenor.core.listeners

import io.evbenor.core.controllers.DyteRecordingState

/**
 * Every callback has an empty default body.
 */
interface DyteRecordingEventsListener {
    fun onMeetingRecordingStarted() = Unit
    fun onMeetingRecordingEnded() = Unit
    fun onMeetingRecordingStopError(e: Exception) = Unit
    fun onMeetingRecordingStateUpdated(state: DyteRecordingState) = Unit
}
