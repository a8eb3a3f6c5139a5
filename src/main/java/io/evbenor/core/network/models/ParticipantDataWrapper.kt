package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * Wrapper data class containing participant and preset information
 * 
 * @property participant The participant data containing user information
 * @property preset The preset configuration assigned to this participant
 */
@Serializable
data class ParticipantDataWrapper(val participant: ParticipantData, val preset: ParticipantPreset)
