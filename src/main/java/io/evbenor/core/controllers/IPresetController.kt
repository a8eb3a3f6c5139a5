/*
 * What the local user's preset allows: the raw permissions and design token, plus yes-or-no checks
 * for video, audio, polls, plugins, recording, chat and host controls.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.SelfPermissions

internal interface IPresetController {
    val permissions: SelfPermissions
    val designToken: DyteDesignToken
    fun canPublishVideo(): Boolean
    fun canPublishAudio(): Boolean
    fun canCreatePoll(): Boolean
    fun canViewPoll(): Boolean
    fun canVoteOnPoll(): Boolean
    fun closePlugins(): Boolean
    fun canStartPlugins(): Boolean
    /**
     * The only check that returns a count rather than a yes or no.
     */
    fun getMaxVideoCount(): Int
    fun canRecord(): Boolean
    fun canSendChatText(): Boolean
    fun canSendChatFile(): Boolean
    fun canDoParticipantHostControls(): Boolean
}
