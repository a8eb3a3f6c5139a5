package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.outbound.Codec
import io.evbenor.core.socket.events.payloadmodel.outbound.HeaderExtension
import kotlinx.serialization.Serializable

/**
 * RTP parameters of a consumer (inbound) or of a new producer (outbound); every field is optional.
 */
@Serializable
data class ConsumerRtpParameters(
    val mid: String? = null,
    val codecs: List<Codec>? = null,
    val headerExtensions: List<HeaderExtension>? = null,
    val encodings: List<Encodings>? = null,
    val rtcp: Rtcp? = null,
)
