package io.evbenor.core.platform

import android.content.Context
import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant

/**
 * Views are cached per participant id so repeated lookups return the same VideoView instead of
 * building and setting up a new one each time.
 */
internal class DyteAndroidVideoUtils(private val utilsProvider: IDytePlatformUtilsProvider) : IDyteVideoUtils {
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

        // The "self" prefix keeps the self preview apart from the self participant's regular
        // joined view, which shares the same map under the bare id.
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
     * Removal drops the cached view without calling release on it.
     */
    override fun destroyView(participant: DyteMeetingParticipant) {
        videoViews.remove(participant.id)
        screenShareViews.remove(participant.id)
    }

    override fun destroyAll() {
        // A failing release is logged and skipped so one bad view does not keep the rest from
        // being released.
        this.videoViews.values.forEach {
            try {
                it.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Only joined and self views are released and cleared here; screenShareViews keep their
        // entries.
        videoViews.clear();
    }
}
