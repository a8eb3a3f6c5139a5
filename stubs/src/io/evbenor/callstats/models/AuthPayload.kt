// Stand-in for the call-analytics client's authentication payload.
package io.evbenor.callstats.models

data class AuthPayload(val peerId: String)
