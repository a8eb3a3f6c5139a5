package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * One RTCP feedback entry of a codec, such as type "nack" with parameter "pli".
 */
@Serializable
data class CodecRtcpFeedback(
    var type: String? = null,
    var parameter: String? = null,
)
