/*
 * Groups produce permissions as nested video and screenshare objects plus a plain audio flag.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserPresetProducePermissions(
    val video: UserPresetVideoPermissions? = null,
    val audio: Boolean? = null,
    val screenshare: UserPresetScreenSharePermissions? = null
)
