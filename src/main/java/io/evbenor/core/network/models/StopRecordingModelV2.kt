/*
 * Serializable model holding one required string, encoded under the key action.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopRecordingModelV2(val action: String)
