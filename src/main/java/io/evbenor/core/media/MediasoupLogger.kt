/*
 * Routes the media client's error, log and warning traces to DyteLogger's error, info and warn
 * levels, using the same mapping as HiveLogger.
 */
package io.evbenor.core.media

import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.utils.IMediaClientLogger

internal class MediasoupLogger : IMediaClientLogger {
    override fun traceError(message: String) {
        DyteLogger.error(message)
    }

    override fun traceLog(message: String) {
        DyteLogger.info(message)
    }

    override fun traceWarning(message: String) {
        DyteLogger.warn(message)
    }
}
