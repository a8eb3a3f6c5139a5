/*
 * Mutable record of a producer's kind, pause and screen-share state, and peer.
 */
package io.evbenor.core.controllers

data class PeerProducerMeta(
  var producerId: String,
  var kind: String,
  var paused: Boolean,
  var screenShare: Boolean,
  var peerId: String,
)
