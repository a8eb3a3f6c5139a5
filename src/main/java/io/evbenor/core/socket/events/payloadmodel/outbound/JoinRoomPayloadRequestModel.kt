/*
 * Serializable request model whose fields all default to null or false, so it can be built empty
 * and filled in later through its mutable properties.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import kotlinx.serialization.Serializable

@Serializable
data class JoinRoomPayloadRequestModel(
    var device: Device? = null,
    var displayName: String? = null,
    var rtpCapabilities: RouterCapabilitiesModel? = null,
    var isLegacy: Boolean = false,
    var audioMuted: Boolean = false,
)
