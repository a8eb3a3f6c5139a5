/*
 * Decodes a view type, media settings, video stream limits and a screen-share cap.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys are snake_case, and streamsConfig reads max_video_streams.
 */
@Serializable
data class ParticipantPresetConfig(
    @SerialName("view_type") val viewType: String,
    val media: MediaConfig,
    @SerialName("max_video_streams") val streamsConfig: VideoStreamConfig,
    @SerialName("max_screenshare_count") val maxScreenShareCount: Int,
)
