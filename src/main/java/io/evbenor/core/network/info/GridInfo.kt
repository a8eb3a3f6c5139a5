/*
 * Holds one limit: how many participants a single grid page may show.
 */
package io.evbenor.core.network.info

data class GridInfo(
    val maxParticipantsPerPage: Int
)
