/*
 * Serializable model with mutable url and suggestedPosition string fields.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class PluginView(var url: String, var suggestedPosition: String)
