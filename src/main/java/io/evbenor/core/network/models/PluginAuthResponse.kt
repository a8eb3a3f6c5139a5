/*
 * Serializable wrapper whose only field, data, carries the nested PluginAuthDataResponse payload.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PluginAuthResponse(
    val data: PluginAuthDataResponse
)
