/*
 * Carries two inbound lists of peer id strings.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Absent peerIds decodes as null and absent compulsoryPeers as an empty list, while explicit JSON
 * null is accepted for both.
 */
@Serializable
data class WebSocketSelectedPeersModel(
    var peerIds: List<String>? = null,
    var compulsoryPeers : List<String>? = listOf()
) : BasePayloadModel()
