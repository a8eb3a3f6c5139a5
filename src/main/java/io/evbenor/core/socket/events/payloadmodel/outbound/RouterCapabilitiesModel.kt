package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The router's RTP capabilities; loaded into the media device and echoed back in joinRoom.
 */
@Serializable
data class RouterCapabilitiesModel(
    val codecs: List<Codec>? = null,
    val headerExtensions: List<HeaderExtension>? = null,
) : BasePayloadModel()
