/*
 * Serializable payload with an optional list of peer ids; null when the field is absent, which
 * differs from an empty list.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketGetPageModel(val peerIds: List<String>? = null):
    BasePayloadModel()
