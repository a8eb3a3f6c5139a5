/*
 * Holds RTCP settings, with keys matching the property names; any key missing from the input
 * decodes to null.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

@Serializable
data class Rtcp(
    val cname: String? = null,
    val reducedSize: Boolean? = null,
    val mux: Boolean? = null,
)
