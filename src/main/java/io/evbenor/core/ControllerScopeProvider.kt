package io.evbenor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Gives each controller its own serial scope, so the work it launches there runs one piece after
 * another, in the order it was launched, on shared pool threads rather than one of its own.
 */
abstract class ControllerScopeProvider {
    /**
     * Parallelism 1 makes the scope serial. The dispatcher is named after the concrete subclass,
     * and each instance gets its own scope.
     */
    val serialScope: CoroutineScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, javaClass.simpleName))
}
