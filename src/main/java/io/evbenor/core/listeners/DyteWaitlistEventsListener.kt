package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteWaitlistedParticipant

/**
 * Waiting-room changes; accepted and rejected also fire for the local user's own request.
 */
interface DyteWaitlistEventsListener {
    fun onWaitListParticipantJoined(participant: DyteWaitlistedParticipant) = Unit
    /**
     * For the local user's own request, the participant is built from self by
     * DyteWaitlistedParticipant.get.
     */
    fun onWaitListParticipantAccepted(participant: DyteWaitlistedParticipant) = Unit
    fun onWaitListParticipantRejected(participant: DyteWaitlistedParticipant) = Unit
    fun onWaitListParticipantClosed(participant: DyteWaitlistedParticipant) = Unit
}
