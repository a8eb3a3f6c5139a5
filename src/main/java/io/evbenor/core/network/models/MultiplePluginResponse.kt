/*
 * Serializable response wrapping a MultiplePluginResponsePlugins value under its "data" key.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class MultiplePluginResponse(val data: MultiplePluginResponsePlugins)
