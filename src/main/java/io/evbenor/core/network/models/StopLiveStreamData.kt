/*
 * Serializable result with an optional message, which is null when the field is absent.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopLiveStreamData(
    val message: String? = null
)
