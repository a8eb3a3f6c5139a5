package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Decodes {"recording": {...}}; with no default, decoding fails if "recording" is absent.
 */
@Serializable
data class RecordingDataWrapper(
    /**
     * The actual recording data.
     */
    val recording: RecordingData,
)
