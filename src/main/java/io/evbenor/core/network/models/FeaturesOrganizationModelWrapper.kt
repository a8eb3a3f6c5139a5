/*
 * Carries a nullable organization features model, decoded from key wrapper or if, plus an optional
 * config string.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class FeaturesOrganizationModelWrapper(
    @JsonNames("if") val wrapper: FeaturesOrganizationModel?,
    @JsonNames("config") val config: String? = null,
)
