/*
 * Serializable payload model carrying one optional id string, built on BasePayloadModel.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * The null default lets input without an id still decode.
 */
@Serializable
data class WebSocketConsumerClosedModel(
    val id: String? = null
) : BasePayloadModel()
