/*
 * Serializable grid theme with optional multi and single themes and a default view name.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
 data class UserPresetGridTheme (

    var multi: UserPresetMultiTheme? = null,
    var single: UserPresetSingleTheme? = null,
    var defaultView: String? = null

)
