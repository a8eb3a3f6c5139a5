package io.evbenor.core.controllers

import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.ParticipantInfo

/**
 * Responsible for exposing data that should be accessed from anywhere within the sdk
 */
internal interface IMetaController {

    /**
     * Local peer ID
     */
    val peerId: String

    /**
     * Base URL for requests; baseUrlWithoutVersion is the same URL without the version.
     */
    val baseUrl: String

    val baseUrlWithoutVersion: String

    /**
     * Display name of the local participant.
     */
    val displayName: String

    val roomName: String

    /**
     * Local peer auth token
     */
    val authToken: String

    /**
     * Organisation ID exposed SDK-wide.
     */
    val orgId: String

    /**
     * Title for the meeting.
     */
    var meetingTitle: String

    /**
     * Sets the timestamp of when the meeting started.
     */
    fun setMeetingStartedTimestamp(timestamp: String)

    /**
     * Timestamp of when the meeting started.
     *
     * Refer to [setMeetingStartedTimestamp]
     */
    val meetingStartedTimestamp: String

    /**
     * Time at which the meeting started.
     */
    var meetingStartedTime: Long

    /**
     * Meeting id or Room name of the meeting
     */
    val meetingId: String

    /**
     * [MeetingConfig] for the meeting.
     */
    val meetingConfig: MeetingConfig

    /**
     * Whether the meeting is a webinar
     */
    val isWebinar: Boolean

    /**
     * Whether we are running on a Group call
     */
    val isGroupCall: Boolean

    /**
     * Whether audio is enabled.
     */
    val isAudioEnabled: Boolean

    /**
     * Whether video is enabled.
     */
    val isVideoEnabled: Boolean

    /**
     * Updates certain participant info fields.
     */
    fun setParticipantInfo(participantInfo: ParticipantInfo)

    /**
     * Whether the auth token is a v2 auth token
     */
    val isV2AuthToken: Boolean

    /**
     * Current room's unique identifier
     */
    var roomUuid: String

    /**
     * The flag stored by setIsHive; Hive-specific paths in the participant and room node
     * controllers depend on it.
     */
    val isHive: Boolean

    /**
     * Sets the Hive flag read by isHive.
     */
    fun setIsHive(isHive: Boolean)

    /**
     * Type of the meeting
     */
    val meetingType: DyteMeetingType

    /**
     * Generates a new peer ID and returns it
     */
    fun refreshPeerId(): String
}
