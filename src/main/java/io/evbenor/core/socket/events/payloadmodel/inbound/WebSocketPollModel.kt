/*
 * Wraps one poll as a BasePayloadModel, decoded from an object whose poll field holds it.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel

import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketPollModel(
    val poll: WebSocketPoll
) : BasePayloadModel()
