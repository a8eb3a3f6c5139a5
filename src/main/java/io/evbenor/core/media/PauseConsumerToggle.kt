/*
 * Invoking it sends the stored ConsumerToggleRequest, unchanged, through the hive's socket
 * handler.
 */
package io.evbenor.core.media

import media.edge.ConsumerToggleRequest

internal class PauseConsumerToggle(
    private val hive: DyteHive,
    private val req: ConsumerToggleRequest,
) {
    suspend operator fun invoke() {
        hive.socketHandler.toggleConsumer(req)
    }
}
