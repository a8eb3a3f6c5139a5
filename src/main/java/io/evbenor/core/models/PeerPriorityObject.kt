/*
 * Pairs a peer id with its priority; PrioritySet stores one per peer.
 */
package io.evbenor.core.models

data class PeerPriorityObject(val peerId: String, val priority: Int)
