/*
 * Serializable payload with a transport id and a producing flag, each null when its field is
 * missing.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketConnectTransportModel(
    val id: String? = null,
    val producing: Boolean? = null,
) : BasePayloadModel()
