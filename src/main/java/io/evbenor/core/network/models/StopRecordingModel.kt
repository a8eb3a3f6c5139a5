/*
 * Serializable model holding one required string, encoded under the key recordingAction.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopRecordingModel(val recordingAction: String)
