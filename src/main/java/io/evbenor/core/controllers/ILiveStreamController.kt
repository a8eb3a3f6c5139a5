/*
 * Exposes livestream data and stage-request peers, with suspending start, stop and reload.
 */
package io.evbenor.core.controllers

internal interface ILiveStreamController {

    val livestreamData: DyteLivestreamData

    val stageRequestPeers: List<LiveStreamStageRequestPeer>

    suspend fun start()

    suspend fun stop()

    suspend fun loadData()
}
