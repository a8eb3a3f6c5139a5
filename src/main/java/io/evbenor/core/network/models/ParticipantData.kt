package io.evbenor.core.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Data class representing participant data with custom serialization names
 * Maps JSON fields with different naming conventions to Kotlin properties
 * 
 * @property id Unique identifier for the participant
 * @property name Display name of the participant
 * @property clientSpecificId Client-specific identifier mapped from custom_participant_id or clientSpecificId
 * @property organizationId Organization identifier mapped from organization_id or organizationId  
 * @property picture Optional picture of the participant
 */
@Serializable
data class ParticipantData(
    val id: String,
    val name: String,
    @JsonNames("custom_participant_id", "clientSpecificId")
    val clientSpecificId: String,
    @JsonNames("organization_id", "organizationId")
    val organizationId: String,
    val picture: String? = null
)
