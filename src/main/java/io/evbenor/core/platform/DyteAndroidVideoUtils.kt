/*
 * Caches one video view per participant id, in separate maps for camera and screen-share views.
 * Each view is created on the activity and set up with the controller container on its first
 * request. Later requests for the same key return the cached view unchanged, so setup runs once
 * per key. destroyView and destroyAll release views and remove them from the caches.
 */
package io.evbenor.core.platform

import android.content.Context
import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant

internal class DyteAndroidVideoUtils(private val utilsProvider: IDytePlatformUtilsProvider) : IDyteVideoUtils {
    /**
     * Joined participants' views sit under their id, and the self preview under "self" plus the
     * self id, so the two keys never collide.
     */
    private val videoViews: java.util.HashMap<String, VideoView> = hashMapOf();
    private val screenShareViews: java.util.HashMap<String, VideoView> = hashMapOf();

    override fun getVideoView(participant: DyteJoinedMeetingParticipant): VideoView {
        return if (videoViews.containsKey(participant.id)) {
            videoViews.getValue(participant.id)
        } else {
            val videoView = VideoView(
                this.utilsProvider.controllerContainer.platformUtilsProvider.platformUtils.getActivity() as Context
            )
            videoView.setup(this.utilsProvider.controllerContainer, participant)
            videoViews[participant.id] = videoView

            videoView
        }
    }

    override fun getSelfPreview(): VideoView {
        val participant = this.utilsProvider.controllerContainer.selfController.self;

        // For a self id of a, the key is selfa, kept apart from a joined view cached under a.
        return if (videoViews.containsKey("self${participant.id}")) {
            videoViews.getValue("self${participant.id}")
        } else {
            val videoView = VideoView(
                this.utilsProvider.controllerContainer.platformUtilsProvider.platformUtils.getActivity() as Context
            )
            videoView.setup(this.utilsProvider.controllerContainer, participant)
            videoViews["self${participant.id}"] = videoView

            videoView
        }
    }

    override fun getScreenShareView(participant: DyteScreenShareMeetingParticipant): VideoView {
        return if (screenShareViews.containsKey(participant.id)) {
            screenShareViews.getValue(participant.id)
        } else {
            val videoView = VideoView(
                this.utilsProvider.controllerContainer.platformUtilsProvider.platformUtils.getActivity() as Context
            )
            videoView.setup(this.utilsProvider.controllerContainer, participant)
            screenShareViews[participant.id] = videoView

            videoView
        }
    }

    /**
     * Removal releases the cached view, so its renderer leaves the track and frees its resources.
     * A screen share has its sharer's id, so ending it releases only the screen-share view and
     * leaves the sharer's camera view showing.
     */
    override fun destroyView(participant: DyteMeetingParticipant) {
        // For any other participant, the next line also releases a screen-share view cached under
        // the same id.
        if (participant !is DyteScreenShareMeetingParticipant) videoViews.remove(participant.id)?.release()
        screenShareViews.remove(participant.id)?.release()
    }

    override fun destroyAll() {
        (this.videoViews.values + this.screenShareViews.values).forEach {
            // Each release is caught on its own, so one failing view does not stop the others from
            // being released.
            try {
                it.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Joined, self and screen-share views are all released and cleared here.
        videoViews.clear();
        screenShareViews.clear();
    }
}
