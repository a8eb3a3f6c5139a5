/*
 * Keeps peer ids in a list, placing each one at an index taken from its priority, and uses a
 * private map for membership checks. Adding a peer that is already present removes it and then
 * adds it again, which moves it.
 */
package io.evbenor.core.models

class PrioritySet {
    val _orderedArray = mutableListOf<String>()

    // Returns the peer's new index, or -1 when re-adding left its position unchanged.
    fun add(peerId: String, priority: Int): Int {
        if (!_map.containsKey(peerId)) {
            _map[peerId] = PeerPriorityObject(peerId = peerId, priority = priority)
            // Priority 1 or less goes to the front, and priority 3 goes to index 2; that index
            // throws IndexOutOfBoundsException if the list holds fewer than two ids.
            _orderedArray.add(maxOf(priority - 1, 0), peerId)

            return index(peerId)
        } else {
            val currentIdx = index(peerId)
            // Deleting first makes the recursive add take the new-peer branch.
            this.delete(peerId)
            val newIdx = this.add(peerId, priority)

            return if (currentIdx != newIdx) {
                newIdx
            }else{
                -1
            }

        }
    }

    fun delete(peerId: String) {
        if (_map.containsKey(peerId)) {
            val idx = index(peerId)

            _map.remove(peerId)
            _orderedArray.removeAt(idx)
        }
    }

    fun index(peerId: String): Int {
        if(_map.containsKey(peerId)){
            return _orderedArray.indexOf(peerId)
        }
        return -1
    }

    private val _map = mutableMapOf<String, PeerPriorityObject>()
}
