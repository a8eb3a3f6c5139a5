/*
 * Serializable wrapper carrying only a recording's string identifier.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Without a default, decoding fails when id is absent.
 */
@Serializable
data class RecordingData(
    val id: String
)
