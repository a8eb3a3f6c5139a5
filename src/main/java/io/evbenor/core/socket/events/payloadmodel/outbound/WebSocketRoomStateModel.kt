/*
 * Serializable payload holding an optional RoomState, which defaults to null.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Because of the null default, decoding succeeds even when roomState is absent.
 */
@Serializable
internal data class WebSocketRoomStateModel(
    val roomState: RoomState? = null,
) : BasePayloadModel()
