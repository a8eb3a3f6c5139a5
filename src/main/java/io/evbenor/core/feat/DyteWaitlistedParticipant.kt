package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteSelfParticipant
import kotlinx.coroutines.launch

/**
 * A peer in the waiting room. accept and reject return at once; the request is sent later, and a
 * missing permission surfaces there, not to the caller.
 */
class DyteWaitlistedParticipant internal constructor(
    id: String,
    userId: String,
    name: String,
    picture: String?,
    isHost: Boolean,
    clientSpecificId: String?,
    flags: ParticipantFlags,
    presetName: String,
    controllerContainer: IControllerContainer
) : DyteMeetingParticipant(
    id,
    userId,
    name,
    picture,
    isHost,
    clientSpecificId,
    flags,
    presetName,
    controllerContainer
) {

    /**
     * Queued on the inherited serialScope; the call returns before the request is sent.
     */
    fun accept() {
        serialScope.launch {
            controllerContainer.waitlistController.acceptWaitlistedRequest(this@DyteWaitlistedParticipant)
        }
    }

    fun reject() {
        serialScope.launch {
            controllerContainer.waitlistController.rejectWaitlistedRequest(this@DyteWaitlistedParticipant)
        }
    }

    companion object {
        /**
         * The local user as a waitlisted participant, for the events about its own request.
         */
        internal fun get(self: DyteSelfParticipant): DyteWaitlistedParticipant {
            // Takes self's field values at call time; later changes to self are not seen by this
            // object, and each call builds a new one.
            return DyteWaitlistedParticipant(
                self.id, self.userId, self.name, self.picture, self.isHost, self.clientSpecificId,
                self.flags, self.presetName, self.controllerContainer
            )
        }
    }
}
