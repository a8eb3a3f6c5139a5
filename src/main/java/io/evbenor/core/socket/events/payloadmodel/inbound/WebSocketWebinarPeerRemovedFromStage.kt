/*
 * Inbound socket payload that kotlinx.serialization decodes into an id and an origin string.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * requestOrigin is filled from the JSON key "type".
 */
@Serializable
internal data class WebSocketWebinarPeerRemovedFromStage(
    val id: String,
    @SerialName("type") val requestOrigin: String,
) : BasePayloadModel()
