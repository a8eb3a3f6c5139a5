/*
 * Serializable payload with an optional id; the null default lets input that lacks this field
 * still decode.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketConsumerResumedModel(val id: String? = null): BasePayloadModel()
