/*
 * Host actions on other participants: kick one by id or kick all, mute the audio or video of one
 * or of all, and pin or unpin a participant.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant

internal interface IHostController {
    suspend fun kick(id: String)
    suspend fun kickAll()
    /**
     * Only muting everyone's audio takes allowUnmute.
     */
    suspend fun muteAllAudio(allowUnmute: Boolean)
    suspend fun muteAllVideo()
    suspend fun muteAudio(dyteMeetingParticipant: DyteMeetingParticipant)
    suspend fun muteVideo(dyteMeetingParticipant: DyteMeetingParticipant)
    suspend fun pinParticipant(dyteMeetingParticipant: DyteMeetingParticipant)
    suspend fun unpinParticipant()
}
