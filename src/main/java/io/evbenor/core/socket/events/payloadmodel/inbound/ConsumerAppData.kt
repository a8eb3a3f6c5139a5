package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * App data attached to a producer and echoed on its consumers; screenShare marks a screen track.
 */
@Serializable
data class ConsumerAppData(
    val peerId: String? = null,
    val screenShare: Boolean? = null,
)
