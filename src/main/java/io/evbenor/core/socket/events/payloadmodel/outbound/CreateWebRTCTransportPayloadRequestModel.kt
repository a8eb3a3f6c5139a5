package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * No defaults, so all three flags are always encoded, whatever the Json encodeDefaults setting.
 */
@Serializable
data class CreateWebRTCTransportPayloadRequestModel(
    val forceTcp: Boolean,
    val producing: Boolean,
    val consuming: Boolean,
)
