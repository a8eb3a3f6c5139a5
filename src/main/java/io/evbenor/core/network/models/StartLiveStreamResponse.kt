/*
 * Decodes a wrapper around LiveStreamData; an absent data field becomes null.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class StartLiveStreamResponse(
    val data: LiveStreamData? = null
)
