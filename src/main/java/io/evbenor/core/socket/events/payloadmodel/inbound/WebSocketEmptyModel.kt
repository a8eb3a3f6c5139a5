/*
 * Serializable payload with one optional string field, null by default, so input without it still
 * decodes.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketEmptyModel(val any: String? = null): BasePayloadModel()
