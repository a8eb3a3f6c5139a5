package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * peerId has no default, so an active-speaker payload without it fails decoding.
 */
@Serializable
data class WebSocketActiveSpeakerModel(
    val peerId: String
) : BasePayloadModel()
