/*
 * Serializable pair of video and screenshare settings, both VideoConfig; JSON keys match the
 * property names.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MediaConfig(
    val video: VideoConfig,
    val screenshare: VideoConfig
)
