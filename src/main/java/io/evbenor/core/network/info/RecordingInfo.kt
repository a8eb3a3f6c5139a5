/*
 * Carries a recording's identifier as its single value.
 */
package io.evbenor.core.network.info

data class RecordingInfo(val id: String)
