/*
 * Serializable BasePayloadModel subtype with three required strings, id, name and
 * requestToJoinType, under their own names; decoding fails if any key is missing, since none has a
 * default.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketWebinarRequestToJoinPeerAdded(
    val id: String,
    val name: String,
    val requestToJoinType: String,
) : BasePayloadModel()
