/*
 * Enumerates four lowercase log severity levels.
 */
package io.evbenor.core.observability

enum class LogSeverity {
    /**
     * Declaration order sets each constant's ordinal: info 0 through warn 3.
     */
    info, error, debug, warn
}
