package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Geo lookup of the client's address; only the location is kept and sent on.
 */
@Serializable
data class IpDetailsResponsePayload(val location: String? = null)
