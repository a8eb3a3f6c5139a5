/*
 * Inbound payload that keeps its data as an untyped JsonObject and, unlike the other payloads
 * here, is not marked @Serializable.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.json.JsonObject

data class WebSocketPluginEvent(
    val payload: JsonObject
) : BasePayloadModel()
