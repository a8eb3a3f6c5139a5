/*
 * Kotlinx-serializable data class with two mutable, nullable settings, each defaulting to null
 * when the field is missing.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserPresetMultiTheme(
    var maxVideoCount: Int? = null,
    var videoFit: String? = null,
)
