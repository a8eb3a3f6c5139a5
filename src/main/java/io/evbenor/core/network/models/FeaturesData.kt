/*
 * Holds decoded feature settings; its list property is also read from the JSON key "lr2" when
 * decoding.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class FeaturesData(
    @JsonNames("logrocket") val logrocket : FeaturesOrganizationModelWrapper?,
    @JsonNames("lr2") val newCallstatsOrganization : List<FeaturesOrganizationModelWrapper>?)
