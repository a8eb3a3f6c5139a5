/*
 * Decodes a v2 participant-details reply with BaseApiService.json and checks the permissions
 * ParticipantInfo.getParticipantInfoFromV2 derives from the preset. The check covers meeting type,
 * grid size, waiting-room behaviour, media and host rights, chat, livestream and plugins. A second
 * test feeds PresetInfo.getPresetInfoFromV1 a reply whose data holds no preset and expects an
 * IllegalArgumentException.
 */
package io.evbenor.core.network.info

import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.UserDataWrapper
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.WaitingRoomType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A participant's permissions come from the preset the backend sends, decoded with the settings of
 * ApiClient's client (BaseApiService.json: unknown keys ignored, values coerced).
 */
@RunWith(RobolectricTestRunner::class)
class PresetPermissionsTest {
    /**
     * The reply also carries keys such as created_at and the ui design tokens that no assertion
     * reads; decoding has to get past them.
     */
    private val v2ParticipantDetails = """
        {"success": true, "data": {
          "participant": {"id": "p-1", "name": "Ada", "custom_participant_id": "c-1",
                          "organization_id": "org-1", "created_at": "ignored"},
          "preset": {
            "name": "webinar_presenter",
            "config": {"view_type": "WEBINAR",
                       "media": {"video": {"quality": "hd", "frame_rate": 30},
                                 "screenshare": {"quality": "hd", "frame_rate": 5}},
                       "max_video_streams": {"mobile": 4, "desktop": 9},
                       "max_screenshare_count": 1},
            "permissions": {
              "accept_waiting_requests": true, "disable_participant_audio": true,
              "disable_participant_screensharing": false, "disable_participant_video": false,
              "kick_participant": true, "pin_participant": false, "can_record": true,
              "waiting_room_type": "ON_PRIVILEGED_USER_ENTRY",
              "plugins": {"can_close": false, "can_start": true},
              "polls": {"can_create": true, "can_vote": true, "can_view": true},
              "media": {"video": {"can_produce": "CAN_REQUEST"}, "audio": {"can_produce": "ALLOWED"},
                        "screenshare": {"can_produce": "NOT_ALLOWED"}},
              "chat": {"public": {"can_send": true, "text": true, "files": false},
                       "private": {"can_send": false, "can_receive": true, "text": false, "files": false}},
              "hidden_participant": false, "show_participant_list": true, "can_edit_display_name": true,
              "can_accept_production_requests": false, "can_livestream": true},
            "ui": {"design_tokens": {"border_radius": "extra-rounded", "border_width": "thin",
                   "spacing_base": 4, "theme": "dark",
                   "colors": {"brand": {"500": "#2160FD"}, "background": {"1000": "#080808"},
                              "danger": "#FF2D2D", "text": "#EEEEEE", "text_on_brand": "#EEEEEE",
                              "success": "#62A504", "video_bg": "#191919", "warning": "#FFCD07"}}}
          }}}
    """.trimIndent()

    @Test
    fun v2PresetBecomesThePermissionsOfTheParticipant() {
        val userData = BaseApiService.json.decodeFromString(UserDataWrapper.serializer(), v2ParticipantDetails)
        // The whole participant reply goes in, and the preset and its permissions are read from
        // the result.
        val info = ParticipantInfo.getParticipantInfoFromV2(userData)
        val preset = info.presetInfo
        val permissions = preset.permissions

        assertEquals("org-1", info.organizationId)
        // view_type is kept as a string on the preset and turned into the enum by
        // DyteMeetingType.fromViewTypeString.
        assertEquals(DyteMeetingType.WEBINAR, DyteMeetingType.fromViewTypeString(preset.viewType))
        // The expected 4 matches max_video_streams.mobile, not desktop's 9.
        assertEquals(4, preset.gridInfo.maxParticipantsPerPage)
        // The waiting_room_type string maps onto the WaitingRoomType enum value of the same name.
        assertEquals(WaitingRoomType.ON_PRIVILEGED_USER_ENTRY, permissions.waitingRoom.behaviour)
        // disable_participant_audio grants muting others; video may only be requested, audio is allowed.
        assertTrue(permissions.host.canMuteAudio)
        // disable_participant_video is false in the preset, so the host may not mute others'
        // video.
        assertFalse(permissions.host.canMuteVideo)
        assertFalse(permissions.media.canPublishVideo)
        assertTrue(permissions.media.canPublishAudio)
        // The expected value holds only the public chat's text and files flags, true and false;
        // the private chat block is not part of this comparison.
        assertEquals(ChatPermissions(canSendText = true, canSendFiles = false), permissions.chat)
        assertTrue(permissions.liveStream.canLiveStream)
        // can_start appears under the key canLaunch and can_close under canClose.
        assertEquals(mapOf("canClose" to false, "canLaunch" to true), permissions.plugins.toMap())
    }

    @Test(expected = IllegalArgumentException::class)
    fun v1ReplyWithoutPresetIsRejected() {
        // Decoding {"data": {}} leaves the preset absent, and the test expects the
        // IllegalArgumentException from these two steps.
        val reply = BaseApiService.json.decodeFromString(UserPresetDataWrapper.serializer(), """{"data": {}}""")
        PresetInfo.getPresetInfoFromV1(reply)
    }
}
