// Stand-in for the SFU client libraries' event plumbing: a transport raises events on an observer
// flow and, where it needs an answer, waits for the named reply on the flow its owner emits to.
package io.evbenor.media

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/** How long a transport waits for a listener or for a reply. */
internal const val REPLY_TIMEOUT_MS = 30_000L

internal fun <E> eventFlow() = MutableSharedFlow<E>(extraBufferCapacity = 64)

/** Emits once someone listens (or the wait times out), so events raised early are not lost. */
internal suspend fun <E> MutableSharedFlow<E>.raise(event: E) {
    withTimeoutOrNull(REPLY_TIMEOUT_MS) { subscriptionCount.first { it > 0 } }
    emit(event)
}

/** Raises [event] on [events] and returns the first reply on [replies] that [isReply] accepts. */
internal suspend fun <E> ask(
    events: MutableSharedFlow<E>,
    replies: MutableSharedFlow<E>,
    event: E,
    isReply: (E) -> Boolean,
): E = coroutineScope {
    val reply = async(start = CoroutineStart.UNDISPATCHED) { replies.first(isReply) }
    events.raise(event)
    withTimeout(REPLY_TIMEOUT_MS) { reply.await() }
}
