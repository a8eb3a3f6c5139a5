/*
 * Serializable inbound payload with one optional id, left null when the JSON key is absent.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketPluginDisabled(
    var id: String? = null
) : BasePayloadModel()
