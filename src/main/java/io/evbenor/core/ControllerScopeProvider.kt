package io.evbenor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.newSingleThreadContext

/**
 * Gives each controller its own one-thread scope, so the work it launches there runs one piece
 * after another, in the order it was launched.
 */
abstract class ControllerScopeProvider {
    val serialScope: CoroutineScope = CoroutineScope(newSingleThreadContext(javaClass.simpleName))
}
