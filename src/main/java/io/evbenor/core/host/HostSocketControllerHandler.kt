/*
 * Turns host moderation actions (kicking, muting, pinning and unpinning) into outbound meeting
 * events sent through the socket controller. Each event carries a small JSON body holding a peer
 * id or a flag, or no body for kick-all and mute-all-video. Every method wraps its send in the
 * same try/catch: it returns true once sendMessage returns, and on any Exception it logs a tagged
 * error and returns false. No reply is read, so true means only that the send did not throw.
 */
package io.evbenor.core.host

import io.evbenor.core.controllers.ISocketController
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class HostSocketControllerHandler(private val socketController: ISocketController) :
    HostSocketHandler {
    /**
     * Sends the target under the key id; muteAudio, muteVideo and pinPeer build the same body with
     * other event types.
     */
    override suspend fun kickPeer(peerId: String): Boolean {
        return try {
            val content = HashMap<String, JsonElement>()
            content["id"] = JsonPrimitive(peerId)
            socketController.sendMessage(OutboundMeetingEventType.KICK_PEER, JsonObject(content))
            true
        } catch (e: Exception) {
            // The log tag names the action so failures can be told apart, while callers only see
            // false.
            DyteLogger.error("HostSocketHandler::kick_peer::failed", e)
            false
        }
    }

    override suspend fun kickAll(): Boolean {
        return try {
            // Room-wide actions pass null content instead of an empty object.
            socketController.sendMessage(OutboundMeetingEventType.KICK_ALL, null)
            true
        } catch (e: Exception) {
            DyteLogger.error("HostSocketHandler::kick_all::failed", e)
            false
        }
    }

    override suspend fun muteAllAudio(allowUnmute: Boolean?): Boolean {
        return try {
            val content = HashMap<String, JsonElement>()
            // The key is spelled allowUnMute on the wire, and a null allowUnmute becomes a JSON
            // null value rather than dropping the key.
            content["allowUnMute"] = JsonPrimitive(allowUnmute)
            socketController.sendMessage(
                OutboundMeetingEventType.MUTE_ALL_AUDIO,
                JsonObject(content)
            )
            true
        } catch (e: Exception) {
            DyteLogger.error("HostSocketHandler::mute_all_audio::failed", e)
            false
        }
    }

    override suspend fun muteAllVideo(): Boolean {
        return try {
            socketController.sendMessage(OutboundMeetingEventType.MUTE_ALL_VIDEO, null)
            true
        } catch (e: Exception) {
            DyteLogger.error("HostSocketHandler::mute_all_video::failed", e)
            false
        }
    }

    override suspend fun muteAudio(peerId: String): Boolean {
        return try {
            val content = HashMap<String, JsonElement>()
            content["id"] = JsonPrimitive(peerId)
            socketController.sendMessage(OutboundMeetingEventType.MUTE_PEER_AUDIO, JsonObject(content))
            true
        } catch (e: Exception) {
            DyteLogger.error("HostSocketHandler::mute_audio::failed", e)
            false
        }
    }

    override suspend fun muteVideo(peerId: String): Boolean {
        return try {
            val content = HashMap<String, JsonElement>()
            content["id"] = JsonPrimitive(peerId)
            socketController.sendMessage(OutboundMeetingEventType.MUTE_PEER_VIDEO, JsonObject(content))
            true
        } catch (e: Exception) {
            DyteLogger.error("HostSocketHandler::mute_video::failed", e)
            false
        }
    }

    /**
     * Pinning and unpinning share the PIN_PARTICIPANT event, told apart only by whether id holds a
     * value.
     */
    override suspend fun pinPeer(peerId: String): Boolean {
        return try {
            val content = HashMap<String, JsonElement>()
            content["id"] = JsonPrimitive(peerId)
            socketController.sendMessage(OutboundMeetingEventType.PIN_PARTICIPANT, JsonObject(content))
            true
        } catch (e: Exception) {
            DyteLogger.error("HostSocketHandler::pin_peer::failed", e)
            false
        }
    }

    override suspend fun unpinPeer(): Boolean {
        return try {
            // Pinning a null id clears the current pin
            val content = HashMap<String, JsonElement>()
            // The cast picks the String? overload of JsonPrimitive, which yields JSON null; a bare
            // null would not resolve to one overload.
            content["id"] = JsonPrimitive(null as String?)
            socketController.sendMessage(OutboundMeetingEventType.PIN_PARTICIPANT, JsonObject(content))
            true
        } catch (e: Exception) {
            DyteLogger.error("HostSocketHandler::unpin_peer::failed", e)
            false
        }
    }
}
