/*
 * Carries an inbound room message, keeping its payload as untyped JSON so any structure
 * deserializes.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class WebSocketRoomMessage(
    val payload: JsonElement
): BasePayloadModel()
