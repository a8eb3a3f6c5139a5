/*
 * Serializable GraphQL request variables: a room name and password, plus optional IP information
 * that defaults to null.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GraphQlRequestVariables(
    @SerialName("roomName") val roomName: String,
    @SerialName("password") val password: String,
    val ipInformation: String? = null
)
