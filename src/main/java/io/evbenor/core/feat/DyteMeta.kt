/*
 * Read-only view of meeting metadata, with each property fetched from the meta controller on every
 * access.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteMeetingType

class DyteMeta internal constructor(private val controller: IControllerContainer) {

  val roomName get() = controller.metaController.roomName

  val meetingTitle get() =  controller.metaController.meetingTitle

  val meetingStartedTimestamp get() = controller.metaController.meetingStartedTimestamp

  val meetingStartedTimeInEpox get() = controller.metaController.meetingStartedTime

  val meetingType: DyteMeetingType get() = controller.metaController.meetingType

  /**
   * Builds a fresh map on each call. It leaves out meetingStartedTimeInEpox and stores meetingType
   * as its enum name string.
   */
  fun toMap(): Map<String, Any> {
    return hashMapOf(
      "roomName" to roomName,
      "meetingTitle" to meetingTitle,
      "meetingStartedTimestamp" to meetingStartedTimestamp,
      "meetingType" to meetingType.name
    )
  }
}
