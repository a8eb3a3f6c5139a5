/*
 * Serializable config pairing a mutable join restriction list with a nested RoomStateAccess, both
 * null by default.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

@Serializable
data class RoomStateConfig(
    val joinRestrictions: MutableList<String>? = null,
    val access: RoomStateAccess? = null,
)
