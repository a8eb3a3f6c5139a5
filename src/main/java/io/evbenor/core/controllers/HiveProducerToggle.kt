/*
 * Mirrors a producer's pause flag onto a consumer: it pauses or resumes the consumer first, then
 * calls the matching hiveUtils handler with the consumer's id.
 */
package io.evbenor.core.controllers

import io.evbenor.media.hive.HiveConsumer
import media.ProducerState

internal suspend fun handleProducerToggle(
    producerState: ProducerState,
    consumer: HiveConsumer,
    controller: HiveController,
) {
    if (producerState.pause) {
        consumer.pause()

        controller.hiveUtils.handlePauseConsumer(consumer.id)
    } else {
        consumer.resume()

        controller.hiveUtils.handleResumeConsumer(consumer.id)
    }
}
