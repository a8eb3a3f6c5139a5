package io.evbenor.core.media

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The video middlewares every captured camera frame runs through, in the order they were added.
 * The capture thread reads the list while the app changes it.
 */
internal object DyteVideoMiddlewares {
    /**
     * Each change copies the backing array, so the capture thread iterates a snapshot and never
     * hits a concurrent-modification error.
     */
    internal val videoMiddlewares = CopyOnWriteArrayList<DyteAndroidVideoMiddleware>()

    /** Adding a middleware that is already there does nothing. */
    fun addVideoMiddleware(middleware: DyteAndroidVideoMiddleware) {
        videoMiddlewares.addIfAbsent(middleware)
    }

    fun removeVideoMiddleware(middleware: DyteAndroidVideoMiddleware) {
        videoMiddlewares.remove(middleware)
    }

    /**
     * A copy: changing the returned list does not change which middlewares run.
     */
    fun getVideoMiddlewares(): List<DyteAndroidVideoMiddleware> = videoMiddlewares.toList()
}
