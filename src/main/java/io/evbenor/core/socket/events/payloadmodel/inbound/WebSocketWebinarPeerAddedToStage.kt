/*
 * Inbound socket payload that kotlinx.serialization decodes into an id, a request-to-join type and
 * an origin string.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "type" is read into requestOrigin, not into requestToJoinType.
 */
@Serializable
internal data class WebSocketWebinarPeerAddedToStage(
    val id: String,
    val requestToJoinType: String,
    @SerialName("type") val requestOrigin: String,
) : BasePayloadModel()
