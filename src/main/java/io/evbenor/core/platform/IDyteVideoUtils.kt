/*
 * Declares the per-participant video view cache: it fetches camera, self-preview or screen-share
 * views and releases one participant's views or all of them.
 */
package io.evbenor.core.platform

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant

public interface IDyteVideoUtils {
    fun getVideoView(participant: DyteJoinedMeetingParticipant): VideoView?;
    fun getSelfPreview(): VideoView;
    fun getScreenShareView(participant: DyteScreenShareMeetingParticipant): VideoView;
    fun destroyView(participant: DyteMeetingParticipant);
    fun destroyAll();
}
