/*
 * Predicate that matches participants whose id equals that of the participant in the shared
 * reference, reading it on every call; throws if the reference holds null.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant
import kotlin.jvm.internal.Ref

internal class ParticipantControllerRemovedFromActive(
  val peerToRemove: Ref.ObjectRef<DyteJoinedMeetingParticipant>,
) : Function1<DyteJoinedMeetingParticipant, Boolean> {

  override fun invoke(participant: DyteJoinedMeetingParticipant): Boolean {
    return participant.id == peerToRemove.element!!.id
  }
}
