package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so decoding tolerates absent keys.
 */
@Serializable
data class IceParameters(
    var iceLite: Boolean? = null,
    var password: String? = null,
    var usernameFragment: String? = null
)
