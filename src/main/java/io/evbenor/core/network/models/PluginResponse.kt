/*
 * Serializable wrapper whose only field, data, carries a PluginDataResponse.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class PluginResponse(val data: PluginDataResponse)
