/*
 * Tracks selected peers as compulsory peers in an insertion-ordered set plus ranked peers in a
 * PrioritySet, listing compulsory ones first. add routes a peer by its priority, delete clears it
 * from both, and each getter builds a fresh list on every read.
 */
package io.evbenor.core.models

class DyteSelectedPeers {

    private val _activeSpeakerPeers = PrioritySet()
    private val _compulsoryPeers: MutableSet<String> = mutableSetOf()

    val peers: List<String>
        get() = _peers()

    val compulsoryPeers: List<String>
        get() = _compulsoryPeers.toList()

    val peerPriorities: List<Int>
        get() = _peerPriorities()

    val activeSpeakerPeers: List<String>
        get() = _activeSpeakerPeers()

    /**
     * A negative priority only marks the peer compulsory and returns 0; a compulsory peer given a
     * positive priority leaves the compulsory set and is ranked, except 0xEADBEEF, which removes
     * it and returns -1 without ranking.
     */
    fun add(peerId: String, priority: Int): Int {
        if (priority < 0) {
            _compulsoryPeers.add(peerId)
            return 0
        }

        if (_compulsoryPeers.contains(peerId) &&
            (priority > 0 || priority == 0xEADBEEF)) {

            _removeFromCompulsoryPeer(peerId)

            if (priority == 0xEADBEEF) {
                return -1
            }
        }

        return _activeSpeakerPeers.add(peerId, priority)
    }

    fun delete(peerId: String) {
        _removeFromCompulsoryPeer(peerId)
        _activeSpeakerPeers.delete(peerId)
    }

    fun index(peerId: String): Int {
        return _activeSpeakerPeers.index(peerId)
    }

    fun _peers(): List<String> {
        // first push all compulsory peers and then active speaker peers
        val peers = compulsoryPeers.toList().toMutableList()
        peers.addAll(activeSpeakerPeers)
        return peers.toList()
    }

    fun _compulsoryPeers(): List<String> {
        return compulsoryPeers
    }

    fun _peerPriorities(): List<Int> {
        // a peer's priority is its position in the ordered array
        return _activeSpeakerPeers._orderedArray.mapIndexed(){
            index, _ ->  index
        }
    }

    fun _activeSpeakerPeers(): List<String> {
        return _activeSpeakerPeers._orderedArray.toList()
    }

    private fun _removeFromCompulsoryPeer(peerId: String) {
        _compulsoryPeers.remove(peerId)
    }
}
