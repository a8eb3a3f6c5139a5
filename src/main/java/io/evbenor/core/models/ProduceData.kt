/*
 * Holds a transport id, a kind, RTP parameters as a string and optional app data.
 */
package io.evbenor.core.models

data class ProduceData(
    val transportId: String,
    val kind: String,
    val rtpParameters: String,
    val appData: String?
)
