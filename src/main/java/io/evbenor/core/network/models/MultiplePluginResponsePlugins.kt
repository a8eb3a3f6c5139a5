/*
 * Wraps a list of plugin responses under a plugins field for kotlinx.serialization.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MultiplePluginResponsePlugins(val plugins: List<PluginDataResponse>)
