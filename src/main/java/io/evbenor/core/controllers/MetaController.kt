/*
 * Serves meeting and participant metadata by reading and writing a shared MeetingInfo and a
 * ParticipantInfo that is supplied later. init must run first: it decodes the auth token into the
 * meeting id and marks the meeting as v2 exactly when that id is non-null. Getters based on the
 * participant (displayName, isWebinar, isGroupCall, meetingType) throw until setParticipantInfo is
 * called, while orgId returns an empty string instead. The peer id is a fresh UUID at construction
 * and changes only through refreshPeerId.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.ParticipantInfo

internal class MetaController(
  private val meetingInfo: MeetingInfo,
  controllerContainer: IControllerContainer,
) : BaseController(controllerContainer), IMetaController {
  private lateinit var participantInfo: ParticipantInfo
  private var meetingUserPeerId: String =
    controllerContainer.platformUtilsProvider.platformUtils.getUuid()
  private lateinit var _roomUuid: String
  private var useHive: Boolean? = null

  override fun init() {
    meetingInfo.meetingId = getControllerContainer().platformUtilsProvider.platformUtils
      .decodeAuthToken(meetingInfo.authToken)

    meetingInfo.isV2Meeting = meetingInfo.meetingId != null
  }

  override val displayName: String get() {
    return participantInfo.name
  }

  override val roomName: String get() {
    return meetingInfo.getRoomName()
  }

  override val authToken: String get() {
    return meetingInfo.authToken
  }

  override val baseUrl: String get() {
    return meetingInfo.baseUrl
  }

  override val baseUrlWithoutVersion: String get() {
    return meetingInfo.baseUrl.substring(0, meetingInfo.baseUrl.length - 3)
  }

  override val peerId: String get() {
    return meetingUserPeerId
  }

  override val orgId: String get() {
    if (::participantInfo.isInitialized) {
      return participantInfo.organizationId
    }
    return ""
  }

  override var meetingTitle: String
    get() = meetingInfo.meetingTitle.orEmpty()
    set(title) {
      meetingInfo.meetingTitle = title
    }

  override val meetingStartedTimestamp: String get() {
    return meetingInfo.meetingStartedAt.orEmpty()
  }

  override var meetingStartedTime: Long
    get() = meetingInfo.meetingStartedAtEpox ?: -1
    set(time) {
      meetingInfo.meetingStartedAtEpox = time
    }

  override fun setMeetingStartedTimestamp(timestamp: String) {
    meetingInfo.meetingStartedAt = timestamp
  }

  override val meetingId: String get() {
    // Same value as roomName: the decoded meeting id for v2 tokens, otherwise the stored room
    // name.
    return meetingInfo.getRoomName()
  }

  override val isV2AuthToken: Boolean get() {
    return meetingInfo.isV2Meeting
  }

  override fun setParticipantInfo(participantInfo: ParticipantInfo) {
    this.participantInfo = participantInfo
  }

  override val isWebinar: Boolean get() {
    return participantInfo.presetInfo.viewType == "WEBINAR"
  }

  override val isGroupCall: Boolean get() {
    return participantInfo.presetInfo.viewType == "GROUP_CALL"
  }

  override val isAudioEnabled: Boolean get() {
    // Once the default is invalidated, audio counts as enabled whatever enableAudio says.
    return if (!meetingInfo.config.invalidateDefaultAudioSetting) {
      meetingInfo.config.enableAudio
    } else {
      true
    }
  }

  override val isVideoEnabled: Boolean get() {
    return if (!meetingInfo.config.invalidateDefaultVideoSetting) {
      meetingInfo.config.enableVideo
    } else {
      true
    }
  }

  override val meetingConfig: MeetingConfig get() {
    return meetingInfo.config
  }

  /**
   * Throws if it is read before it has been set.
   */
  override var roomUuid: String
    get() = _roomUuid
    set(roomUuid) {
      _roomUuid = roomUuid
    }

  override val isHive: Boolean get() {
    // Throws until setIsHive has been called, because useHive starts as null.
    return useHive!!
  }

  override fun setIsHive(isHive: Boolean) {
    useHive = isHive
  }

  override val meetingType: DyteMeetingType get() {
    return DyteMeetingType.fromViewTypeString(participantInfo.presetInfo.viewType)
  }

  override fun refreshPeerId(): String {
    val uuid =
      getControllerContainer().platformUtilsProvider.platformUtils.getUuid()
    meetingUserPeerId = uuid
    return uuid
  }
}
