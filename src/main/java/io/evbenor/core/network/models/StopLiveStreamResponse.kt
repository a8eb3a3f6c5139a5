/*
 * Serializable wrapper whose data field decodes to null when the payload omits it.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopLiveStreamResponse(val data: StopLiveStreamData? = null)
