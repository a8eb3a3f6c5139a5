package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * A DTLS certificate fingerprint, e.g. algorithm "sha-256" with its hex value.
 */
@Serializable
data class Fingerprint(
    var algorithm: String? = null,
    var value: String? = null,
)
