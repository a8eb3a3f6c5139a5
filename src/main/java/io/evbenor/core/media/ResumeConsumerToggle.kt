/*
 * Invoking it forwards the stored ConsumerToggleRequest, unchanged, to the hive's socket handler,
 * just as PauseConsumerToggle does.
 */
package io.evbenor.core.media

import media.edge.ConsumerToggleRequest

internal class ResumeConsumerToggle(
    private val hive: DyteHive,
    private val req: ConsumerToggleRequest,
) {
    suspend operator fun invoke() {
        hive.socketHandler.toggleConsumer(req)
    }
}
