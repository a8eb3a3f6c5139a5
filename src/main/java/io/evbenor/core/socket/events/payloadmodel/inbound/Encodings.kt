package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * One RTP encoding; only its SSRC is carried.
 */
@Serializable
data class Encodings(
    val ssrc: Int? = null,
)
