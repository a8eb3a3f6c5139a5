/*
 * Serializable response model that holds RecordingData directly under data, without the nested
 * recording wrapper.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingResponseWrapperV2(
    val data: RecordingData
)
