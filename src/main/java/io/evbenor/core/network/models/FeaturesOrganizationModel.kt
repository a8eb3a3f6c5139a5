/*
 * Serializable holder for a nullable list of organization strings decoded from JSON.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FeaturesOrganizationModel(
    val organization: List<String>?
)
