/*
 * Serializable BasePayloadModel subtype whose requestOrigin property is read from and written to
 * the key "type" through @SerialName, so renaming the property leaves that key unchanged.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketWebinarRemovedFromStage(
    @SerialName("type") val requestOrigin: String,
) : BasePayloadModel()
