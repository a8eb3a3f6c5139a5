/*
 * Pairs a public and a private chat preset for kotlinx.serialization, with backticks letting the
 * modifier keywords serve as field names.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantChatPreset(
    val `public`: PublicChatPreset,
    val `private`: PrivateChatPreset
)
