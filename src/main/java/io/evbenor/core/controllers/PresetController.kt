/*
 * Answers permission and display questions for the local participant by reading
 * participantInfo.presetInfo on every call, so each result reflects that object at the moment of
 * the call. The video and audio checks also read the stage status from stageController. That lets
 * a participant who is on stage, or accepted to join it, publish even when the preset alone would
 * not allow it. Other controllers call these checks before acting, as the poll and recording
 * controllers do.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.SelfPermissions

/**
 * PresetController works like the source of truth for permissions and UI info about the client
 */
internal class PresetController(
    private val participantInfo: ParticipantInfo,
    controllerContainer: IControllerContainer
) :
    BaseController(controllerContainer), IPresetController {
    /**
     * Re-read from participantInfo on each access rather than cached.
     */
    override val permissions: SelfPermissions
        get() {
            return participantInfo.presetInfo.permissions
        }

    override val designToken: DyteDesignToken
        get() {
            return participantInfo.presetInfo.ui
        }

    /**
     * Any one of three conditions is enough. For example, canPublishVideo false with stage status
     * ACCEPTED_TO_JOIN_STAGE still returns true.
     */
    override fun canPublishVideo(): Boolean {
        return participantInfo.presetInfo.permissions.media.canPublishVideo ||
                controllerContainer.stageController.stageStatus == StageStatus.ON_STAGE ||
                controllerContainer.stageController.stageStatus ==
                StageStatus.ACCEPTED_TO_JOIN_STAGE
    }

    override fun canPublishAudio(): Boolean {
        // Audio compares an enum to ALLOWED, unlike the boolean flag used for video. Any other
        // audioPermission value counts as not allowed unless the stage status grants publishing.
        return participantInfo.presetInfo.permissions.media.audioPermission == DyteMediaPermission.ALLOWED ||
                controllerContainer.stageController.stageStatus == StageStatus.ON_STAGE ||
                controllerContainer.stageController.stageStatus ==
                StageStatus.ACCEPTED_TO_JOIN_STAGE
    }

    override fun canCreatePoll(): Boolean {
        return participantInfo.presetInfo.permissions.polls.canCreate
    }

    override fun canViewPoll(): Boolean {
        return participantInfo.presetInfo.permissions.polls.canView
    }

    override fun canVoteOnPoll(): Boolean {
        return participantInfo.presetInfo.permissions.polls.canVote
    }

    /**
     * Only returns the canClose permission flag and closes nothing.
     */
    override fun closePlugins(): Boolean {
        return participantInfo.presetInfo.permissions.plugins.canClose
    }

    override fun canStartPlugins(): Boolean {
        return participantInfo.presetInfo.permissions.plugins.canLaunch
    }

    /**
     * Reads the per-page participant count from gridInfo, a layout setting rather than a media
     * permission.
     */
    override fun getMaxVideoCount(): Int {
        return participantInfo.presetInfo.gridInfo.maxParticipantsPerPage
    }

    override fun canRecord(): Boolean {
        return participantInfo.presetInfo.permissions.host.canTriggerRecording
    }

    override fun canSendChatText(): Boolean {
        return participantInfo.presetInfo.permissions.chat.canSendText
    }

    override fun canSendChatFile(): Boolean {
        return participantInfo.presetInfo.permissions.chat.canSendFiles
    }

    /**
     * True when any one of the four host flags is set. With only canPinParticipant true the result
     * is true, so callers cannot tell which control is allowed.
     */
    override fun canDoParticipantHostControls(): Boolean {
        return participantInfo.presetInfo.permissions.host.canMuteAudio ||
                participantInfo.presetInfo.permissions.host.canMuteVideo ||
                participantInfo.presetInfo.permissions.host.canKickParticipant ||
                participantInfo.presetInfo.permissions.host.canPinParticipant
    }
}
