/*
 * Holds a trace id and start time; end time and processed flag stay mutable.
 */
package io.evbenor.core.observability

/**
 * endedAt starts at -1 and isProcessed at false until callers set them.
 */
data class DyteTrace(val id: String, val startedAt: Long, var endedAt: Long = -1, var isProcessed: Boolean = false)
