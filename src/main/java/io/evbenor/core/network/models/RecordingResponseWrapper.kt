package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Outer envelope, so the full payload reads {"data": {"recording": {...}}}.
 */
@Serializable
data class RecordingResponseWrapper(
    /**
     * The actual data wrapper.
     */
    val data: RecordingDataWrapper,
)
