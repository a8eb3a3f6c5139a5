/*
 * Callbacks for stage and present-request events. Every method has a no-op default, so
 * implementers override only those they handle.
 */
package io.evbenor.core.listeners

import io.evbenor.core.models.DyteJoinedMeetingParticipant

interface DyteStageEventListener {

    /**
     * These three take no argument, unlike those below, which pass participant data.
     */
    fun onPresentRequestReceived() = Unit
    fun onAddedToStage() = Unit
    fun onRemovedFromStage() = Unit

    fun onPresentRequestAdded(participant: DyteJoinedMeetingParticipant) = Unit
    fun onPresentRequestClosed(participant: DyteJoinedMeetingParticipant) = Unit
    fun onPresentRequestAccepted(participant: DyteJoinedMeetingParticipant) = Unit
    fun onPresentRequestRejected(participant: DyteJoinedMeetingParticipant) = Unit
    fun onPresentRequestWithdrawn(participant: DyteJoinedMeetingParticipant) = Unit
    fun onParticipantRemovedFromStage(participant: DyteJoinedMeetingParticipant) = Unit
    /**
     * Gets the whole list of access requests rather than a single change.
     */
    fun onStageRequestsUpdated(accessRequests: List<DyteJoinedMeetingParticipant>) = Unit
}
