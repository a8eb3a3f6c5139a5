/*
 * Pairs a peer identifier with an integer priority as one immutable value.
 */
package io.evbenor.core.controllers

internal data class PeerWithPriority (
    val peerId: String,
    val priority: Int
)
