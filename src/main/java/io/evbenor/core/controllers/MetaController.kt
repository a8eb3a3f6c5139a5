package io.evbenor.core.controllers

import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.ParticipantInfo

internal class MetaController(
  private val meetingInfo: MeetingInfo,
  controllerContainer: IControllerContainer,
) : BaseController(controllerContainer), IMetaController {
  private lateinit var participantInfo: ParticipantInfo
  /**
   * Fresh on construction; refreshPeerId replaces it with a new one.
   */
  private var meetingUserPeerId: String =
    controllerContainer.getPlatformUtilsProvider().getPlatformUtils().getUuid()
  private lateinit var roomUuid: String
  private var useHive: Boolean? = null

  override fun init() {
    // A null result from decoding marks the token as not v2, so getRoomName falls back to
    // roomName.
    meetingInfo.meetingId = getControllerContainer().getPlatformUtilsProvider().getPlatformUtils()
      .decodeAuthToken(meetingInfo.authToken)

    meetingInfo.isV2Meeting = meetingInfo.meetingId != null
  }

  override fun getDisplayName(): String {
    return participantInfo.name
  }

  override fun getRoomName(): String {
    return meetingInfo.getRoomName()
  }

  override fun getAuthToken(): String {
    return meetingInfo.authToken
  }

  override fun getBaseUrl(): String {
    return meetingInfo.baseUrl
  }

  override fun getBaseUrlWithoutVersion(): String {
    return meetingInfo.baseUrl.substring(0, meetingInfo.baseUrl.length - 3)
  }

  override fun getPeerId(): String {
    return meetingUserPeerId
  }

  override fun getOrgId(): String {
    // Returns an empty string until setParticipantInfo is called, unlike the other participant
    // getters, which throw.
    if (::participantInfo.isInitialized) {
      return participantInfo.organizationId
    }
    return ""
  }

  override fun getMeetingTitle(): String {
    return meetingInfo.meetingTitle.orEmpty()
  }

  override fun getMeetingStatedTimestamp(): String {
    return meetingInfo.meetingStartedAt.orEmpty()
  }

  override fun getMeetingStatedTime(): Long {
    // -1 means no start time has been set.
    return meetingInfo.meetingStartedAtEpox ?: -1
  }

  override fun setMeetingStatedTime(time: Long) {
    meetingInfo.meetingStartedAtEpox = time
  }

  override fun setMeetingTitle(title: String) {
    meetingInfo.meetingTitle = title
  }

  override fun setMeetingStartedTimestamp(timestamp: String) {
    meetingInfo.meetingStartedAt = timestamp
  }

  override fun getMeetingId(): String {
    return meetingInfo.getRoomName()
  }

  override fun isV2AuthToken(): Boolean {
    return meetingInfo.isV2Meeting
  }

  override fun setParticipantInfo(participantInfo: ParticipantInfo) {
    this.participantInfo = participantInfo
  }

  override fun isWebinar(): Boolean {
    return participantInfo.presetInfo.viewType == "WEBINAR"
  }

  override fun isGroupCall(): Boolean {
    return participantInfo.presetInfo.viewType == "GROUP_CALL"
  }

  override fun isAudioEnabled(): Boolean {
    // An invalidated default always reports enabled, whatever enableAudio holds.
    return if (!meetingInfo.config.invalidateDefautlAudioSetting) {
      meetingInfo.config.enableAudio
    } else {
      true
    }
  }

  override fun isVideoEnabled(): Boolean {
    // Same rule as audio: invalidation forces true.
    return if (!meetingInfo.config.invalidateDefaultVideoSetting) {
      meetingInfo.config.enableVideo
    } else {
      true
    }
  }

  override fun getMeetingConfig(): MeetingConfig {
    return meetingInfo.config
  }

  override fun setRoomUuid(roomUuid: String) {
    this.roomUuid = roomUuid
  }

  /**
   * Throws if setRoomUuid has not been called yet.
   */
  override fun getRoomUuid(): String {
    return roomUuid
  }

  override fun getIsHive(): Boolean {
    // Throws if setIsHive has not been called yet.
    return useHive!!
  }

  override fun setIsHive(isHive: Boolean) {
    useHive = isHive
  }

  override fun getMeetingType(): DyteMeetingType {
    // Needs setParticipantInfo first, as do isWebinar, isGroupCall and getDisplayName.
    return DyteMeetingType.fromViewTypeString(participantInfo.presetInfo.viewType)
  }

  override fun refreshPeerId(): String {
    val uuid =
      getControllerContainer().getPlatformUtilsProvider().getPlatformUtils().getUuid()
    meetingUserPeerId = uuid
    return uuid
  }
}
