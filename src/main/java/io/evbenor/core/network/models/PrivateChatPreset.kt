/*
 * Carries send, receive and content-type permission flags through serialization.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only canSend and canReceive use renamed snake_case keys; none has a default.
 */
@Serializable
data class PrivateChatPreset(
    @SerialName("can_send") val canSend: Boolean,
    @SerialName("can_receive") val canReceive: Boolean,
    val text: Boolean,
    val files: Boolean
)
