/*
 * Serializable BasePayloadModel subtype holding one required requestToJoinType string, keyed by
 * its property name.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketWebinarPresentRequestAccepted(
    val requestToJoinType: String,
) : BasePayloadModel()
