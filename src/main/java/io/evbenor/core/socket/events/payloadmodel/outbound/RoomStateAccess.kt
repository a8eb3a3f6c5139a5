/*
 * Serializable outbound payload with four optional access strings; any field missing from decoded
 * input becomes null.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

@Serializable
data class RoomStateAccess (
    val mic: String? = null,
    val webcam: String? = null,
    val screenShare: String? = null,
    val plugins: String? = null
)
