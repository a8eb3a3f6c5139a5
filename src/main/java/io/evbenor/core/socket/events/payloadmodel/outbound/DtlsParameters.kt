package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * DTLS role and fingerprints of a transport, read from create-transport and sent on connect.
 */
@Serializable
data class DtlsParameters(
    var role: String? = null,
    var fingerprints: List<Fingerprint>? = null,
)
