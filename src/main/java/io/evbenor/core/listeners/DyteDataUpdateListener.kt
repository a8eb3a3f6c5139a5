package io.evbenor.core.listeners

import io.evbenor.core.controllers.DyteLivestreamData
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.network.info.SelfPermissions

/**
 * Whole snapshots of meeting data, sent each time a part of it changes.
 */
interface DyteDataUpdateListener {
    /**
     * Every method has an empty default body; override only the updates needed.
     */
    fun onSelfPermissionsUpdate(permissions: SelfPermissions) = Unit
    fun onPluginsUpdates(plugins: List<DytePlugin>) = Unit
    fun onScreenShareUpdate(screenShares: List<DyteScreenShareMeetingParticipant>) = Unit
    /**
     * data is the whole livestream snapshot, not only the field that changed.
     */
    fun onLivestreamUpdate(data: DyteLivestreamData) = Unit
    /**
     * meetingType is the DyteMeetingType constant's name.
     */
    fun onMetaUpdate(
        roomName: String,
        meetingTitle: String,
        meetingStartedTimestamp: String,
        meetingType: String
    ) = Unit
}
