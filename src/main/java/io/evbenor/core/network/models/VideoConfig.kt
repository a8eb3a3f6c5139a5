/*
 * Serializable holder for a video quality string and integer frame rate; JSON key frame_rate is
 * mapped onto frameRate.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VideoConfig(val quality: String, @SerialName("frame_rate") val frameRate: Int)
