package io.evbenor.core.controllers

/**
 * Follow-up work of HiveController's broadcast handlers, once the participant lists are updated.
 */

/**
 * A joined peer may belong in the active grid, so the grid selection runs again.
 */
internal suspend fun onPeerJoinedUpdate(controller: HiveController) {
    // Runs after the lists are updated, so the grid selection includes the new peer.
    controller.controllerContainer.participantController.refreshGridParticipantsHive()
}

/**
 * Closes every consumer of the peer that left.
 */
internal suspend fun onPeerLeftUpdate(controller: HiveController, peerId: String) {
    controller.closeConsumers(listOf(peerId))
}

/**
 * Closes the consumer of a closed producer; there is nothing to close when none was created.
 */
internal suspend fun onProducerClosedConsumer(consumerId: String?, controller: HiveController) {
    // A null consumerId means nothing was consumed, so there is nothing to close.
    consumerId?.let { controller.hiveUtils.closeConsumer(it) }
}
