/*
 * Carries a meeting's token, config and base URL, plus room details set later; getRoomName uses
 * the meeting id for v2 meetings and the room name otherwise.
 */
package io.evbenor.core.controllers

data class MeetingInfo internal constructor(
  val authToken: String,
  val config: MeetingConfig,
  val baseUrl: String,
) {
  internal var isV2Meeting: Boolean = false
  internal var meetingId: String? = null
  internal var roomName: String? = null
  internal var viewType: String = "GROUP_CALL"
  internal var meetingTitle: String? = null
  internal var meetingStartedAt: String? = null
  internal var meetingStartedAtEpox: Long? = null

  fun getRoomName(): String {
    if (isV2Meeting) {
      return meetingId.orEmpty()
    }
    return roomName.orEmpty()
  }
}
