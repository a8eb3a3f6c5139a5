/*
 * Builds a GraphQL request body whose required query text and variables serialize under the keys
 * query and variables.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GraphQlRequest(
    @SerialName("query") val query: String,
    @SerialName("variables") val variables: GraphQlRequestVariables,
)
