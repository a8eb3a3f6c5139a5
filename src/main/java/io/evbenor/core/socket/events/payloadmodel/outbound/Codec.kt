/*
 * Models one codec entry as a data class that kotlinx.serialization can encode and decode.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding still succeeds when any field is missing.
 */
@Serializable
data class Codec(
    var kind: String? = null,
    var mimeType: String? = null,
    var payloadType: Int? = null,
    var clockRate: Int? = null,
    var channels: Int? = null,
    var rtcpFeedback: List<CodecRtcpFeedback>? = null,
    var parameters: CodecParameters? = null,
    var preferredPayloadType: Int? = null,
)
