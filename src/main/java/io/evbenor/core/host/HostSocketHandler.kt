package io.evbenor.core.host

/**
 * Host actions on other peers. Each returns true when the action was handed over (or, where the
 * transport answers, accepted) and false when it failed.
 */
internal interface HostSocketHandler {
    /**
     * A false return means the action failed; do not assume the peer was affected.
     */
    suspend fun kickPeer(peerId: String): Boolean

    suspend fun kickAll(): Boolean

    suspend fun muteAllAudio(allowUnmute: Boolean?): Boolean

    suspend fun muteAllVideo(): Boolean

    suspend fun muteAudio(peerId: String): Boolean

    suspend fun muteVideo(peerId: String): Boolean

    suspend fun pinPeer(peerId: String): Boolean

    suspend fun unpinPeer(): Boolean
}
