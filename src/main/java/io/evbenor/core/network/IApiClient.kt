/*
 * Declares the backend calls a meeting makes, all suspending except getClient: session and
 * room-node data, ICE servers, participant and preset lookup, recording, plugins, log upload and
 * live streaming. Callers get decoded models back, and only stopRecording and uploadLogs send a
 * model.
 */
package io.evbenor.core.network

import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.RecordingInfo
import io.evbenor.core.network.models.IceServersWrapper
import io.evbenor.core.network.models.IpDetailsResponsePayload
import io.evbenor.core.network.models.MultiplePluginResponse
import io.evbenor.core.network.models.PluginAuthResponse
import io.evbenor.core.network.models.PluginConfigResponse
import io.evbenor.core.network.models.PluginResponse
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.observability.PostDyteLogs
import io.ktor.client.HttpClient

/**
 * The meeting backend's REST calls. Implementations pick v1 or v2 endpoints from the auth token.
 */
internal interface IApiClient {
    /**
     * Returns a Ktor HttpClient, the one place callers reach HTTP directly rather than through a
     * typed call.
     */
    fun getClient(): HttpClient
    suspend fun getIpDetails(peerId: String): IpDetailsResponsePayload
    suspend fun getRoomNodeData(): MeetingSessionInfo
    suspend fun getICEServers(): IceServersWrapper
    suspend fun getParticipantInfo(): ParticipantInfo
    suspend fun getUserPreset(): UserPresetDataWrapper
    suspend fun startRecording(): RecordingInfo
    /**
     * Needs the RecordingInfo of the recording to stop.
     */
    suspend fun stopRecording(recordingInfo: RecordingInfo)
    suspend fun getActiveRecording(): RecordingInfo
    suspend fun getPlugins(): MultiplePluginResponse
    suspend fun getPluginDetails(pluginId: String): PluginResponse
    /**
     * Takes a plugin's base URL rather than its id, unlike the other plugin calls.
     */
    suspend fun getPluginConfig(pluginBaseUrl: String): PluginConfigResponse
    suspend fun authorizePlugin(pluginId: String): PluginAuthResponse
    suspend fun uploadLogs(logs: PostDyteLogs)
    suspend fun getLiveStreamUrl(): String
    suspend fun startLiveStream()
    suspend fun stopLiveStream()
}
