package io.evbenor.core.controllers

/**
 * A livestream viewer who asked to join the stage.
 */
data class LiveStreamStageRequestPeer(
    val peerId: String,
    val userId: String,
    val displayName: String
)
