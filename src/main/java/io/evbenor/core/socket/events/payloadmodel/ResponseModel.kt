/*
 * Serializable envelope holding a type string and an untyped JSON object payload.
 */
package io.evbenor.core.socket.events.payloadmodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Because payload is a plain JsonObject, the envelope decodes any object body whatever its type
 * says.
 */
@Serializable
internal data class ResponseModel(
    val type: String,
    val payload: JsonObject
)
