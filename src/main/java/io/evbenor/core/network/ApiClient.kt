/*
 * Wraps every backend call the meeting core makes in one shared Ktor HttpClient, reading the
 * token, URLs and room, meeting and peer identifiers from controllerContainer.metaController at
 * call time. Most methods branch on isV2AuthToken: the V2 path hits REST routes under baseUrl,
 * while the V1 path uses a GraphQL session query, organization and room scoped recording routes,
 * or a query-string token. Each method builds an absolute URL, attaches a Bearer header, posts a
 * serializable model where needed and decodes the reply into a response wrapper before mapping it
 * to an info object. No shared mutable state lives here beyond the client itself, so the
 * metaController fields must be populated before any call.
 */
package io.evbenor.core.network

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.RecordingInfo
import io.evbenor.core.network.models.ActiveLiveStreamResponse
import io.evbenor.core.network.models.GraphQlRequest
import io.evbenor.core.network.models.GraphQlRequestVariables
import io.evbenor.core.network.models.IceServersWrapper
import io.evbenor.core.network.models.IpDetailsResponsePayload
import io.evbenor.core.network.models.MeetingSessionDataResponseV1
import io.evbenor.core.network.models.MeetingSessionDataWrapper
import io.evbenor.core.network.models.MultiplePluginResponse
import io.evbenor.core.network.models.PluginAuthResponse
import io.evbenor.core.network.models.PluginAuthorizationModel
import io.evbenor.core.network.models.PluginConfigResponse
import io.evbenor.core.network.models.PluginResponse
import io.evbenor.core.network.models.RecordingResponseWrapper
import io.evbenor.core.network.models.RecordingResponseWrapperV2
import io.evbenor.core.network.models.StartLiveStreamResponse
import io.evbenor.core.network.models.StartRecordingModel
import io.evbenor.core.network.models.StopLiveStreamResponse
import io.evbenor.core.network.models.StopRecordingModel
import io.evbenor.core.network.models.StopRecordingModelV2
import io.evbenor.core.network.models.UserDataWrapper
import io.evbenor.core.network.models.UserDataWrapperV1
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.UserPresetRequestModel
import io.evbenor.core.observability.PostDyteLogs
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject

/**
 * Implements IApiClient on top of a single client instance, so every request shares its content
 * negotiation, timeouts and default base URL.
 */
internal class ApiClient(private val controllerContainer: IControllerContainer) : IApiClient {
    companion object {
        private const val REST_ROOM_NODE_DATA_ENDPOINT = "/internals/rooms"
        private const val REST_ICE_SERVERS_ENDPOINT = "/iceservers"
        private const val REST_PARTICIPANT_INFO_ENDPOINT = "/internals/participant-details"
        private const val REST_USER_PRESET_ENDPOINT = "/userpreset"
        private const val REST_BASIC_USER_DETAILS_ENDPOINT = "/auth/basicUserDetails"
        /**
         * Raw string whose ${'$'} escapes produce literal dollar signs, giving GraphQL variable
         * names such as $roomName instead of Kotlin string templates.
         */
        private const val GRAPHQL_ROOM_NODE_DATA_QUERY = """
      query Session(${'$'}roomName: String!, ${'$'}password: String, ${'$'}ipInformation: String) {
        session(roomName: ${'$'}roomName, password: ${'$'}password) {
          title,
          roomNodeLink(ipInformation: ${'$'}ipInformation),
          useHiveMedia,
          roomName,
          password
        }
      }
    """
        /**
         * The V1 recording paths are format templates filled positionally: orgId, then roomName,
         * then the recording id for stop, so orgId "o1" and room "r1" give
         * "/organizations/o1/rooms/r1/recording".
         */
        private const val REST_START_RECORDINGS_V1_ENDPOINT = "/organizations/%s/rooms/%s/recording"
        private const val REST_STOP_RECORDINGS_V1_ENDPOINT = "/organizations/%s/rooms/%s/recordings/%s"
        private const val REST_ACTIVE_RECORDING_V1_ENDPOINT =
            "/organizations/%s/rooms/%s/active-recording/"
        /**
         * V2 recording paths are keyed by recording id or meeting id instead of organization and
         * room.
         */
        private const val REST_START_RECORDINGS_ENDPOINT = "/recordings"
        private const val REST_STOP_RECORDINGS_ENDPOINT = "/recordings/%s"
        private const val REST_ACTIVE_RECORDING_ENDPOINT = "/recordings/active-recording/%s"
        private const val REST_LIST_PLUGINS_ENDPOINT = "/v2/plugins/user"
        private const val REST_VIEW_PLUGIN_ENDPOINT = "/v2/plugins/view/%s"
        private const val REST_PLUGIN_CONFIG_ENDPOINT = "/dyte-config.json"
        private const val REST_AUTHORIZE_PLUGIN_ENDPOINT = "/v2/plugins/authorize/%s"
        /**
         * Absolute URL, so requests to it leave the host chosen in defaultRequest unused.
         */
        private const val REST_LOGS_ENDPOINT = "https://logs.service.example/otel/logs"
        private const val LIVESTREAM_ENDPOINT = "/meetings/%s/active-livestream"
        private const val LIVESTREAM_START_ENDPOINT = "/meetings/%s/livestreams"
        private const val LIVESTREAM_STOP_ENDPOINT = "/meetings/%s/active-livestream/stop"
    }

    /**
     * Exposed through getClient so other code can reuse the same configured instance.
     */
    internal val client = HttpClient {
        install(ContentNegotiation) {
            json(
                json = Json {
                    prettyPrint = true
                    ignoreUnknownKeys = true
                    coerceInputValues = true
                    explicitNulls = false
                }
            )
        }

        // Each limit is 20 seconds: the whole request, establishing the connection, and the gap
        // between socket reads; exceeding any of them makes the call throw.
        install(HttpTimeout) {
            requestTimeoutMillis = 20000
            connectTimeoutMillis = 20000
            socketTimeoutMillis = 20000
        }

        // The DefaultRequest plugin runs this block for each request, so a change of token type in
        // metaController switches the base URL for later calls; URLs given in full below replace
        // this default.
        defaultRequest {
            with(controllerContainer.metaController) {
                if (isV2AuthToken) {
                    url(baseUrlWithoutVersion)
                } else {
                    url(baseUrl)
                }
            }
        }
    }

    override fun getClient(): HttpClient {
        return client
    }

    override suspend fun getIpDetails(peerId: String): IpDetailsResponsePayload {
        val response = client.get("https://geo.service.example")
        // Only 2xx statuses pass; any other status throws before the body is read, which
        // getRoomNodeData catches.
        Exception("Failed to get IP Details").takeIf { response.status.value !in 200..299 }
            ?.let {
                throw it
            }

        // Decoded through BaseApiService.json rather than the client's content negotiation,
        // reading the raw text first.
        val payload = BaseApiService.json.decodeFromString(
            IpDetailsResponsePayload.serializer(),
            response.bodyAsText()
        )
        // A missing location counts as sufficient; a present one must be longer than 5 characters
        Exception("Insufficient data").takeIf { payload.location?.length ?: 6 <= 5 }?.let {
            throw it
        }

        return payload
    }

    /**
     * Resolves the room's title and node link, trying a geolocation lookup first and attaching its
     * result when it succeeds.
     */
    override suspend fun getRoomNodeData(): MeetingSessionInfo {
        val roomName = controllerContainer.metaController.roomName

        // IP details are optional; the room lookup continues without them
        val ipInformation = try {
            // Any failure here, including a non-2xx status or a location of 5 characters or fewer,
            // yields null rather than aborting the room lookup.
            getIpDetails(peerId = controllerContainer.metaController.peerId)
        } catch (ex: Exception) {
            null
        }

        // Holds a single "ip_information" key when the lookup succeeded and is the empty object {}
        // otherwise; only the V2 branch sends it.
        val ipInformationPayload = buildJsonObject {
            ipInformation?.let {
                put(
                    "ip_information",
                    BaseApiService.json.encodeToJsonElement(
                        serializer = IpDetailsResponsePayload.serializer(),
                        value = it
                    )
                )
            }
        }

        // V1 tokens go through the GraphQL session query, where the IP details travel as a JSON
        // string variable; a failed lookup sends the encoded default IpDetailsResponsePayload
        // instead of omitting it.
        return if (controllerContainer.metaController.isV2AuthToken.not()) {
            val requestData = GraphQlRequest(
                query = GRAPHQL_ROOM_NODE_DATA_QUERY,
                variables = GraphQlRequestVariables(
                    roomName = roomName,
                    password = "",
                    ipInformation = BaseApiService.json.encodeToString(
                        serializer = IpDetailsResponsePayload.serializer(),
                        value = ipInformation ?: IpDetailsResponsePayload()
                    )
                )
            )

            // The GraphQL endpoint sits under baseUrlWithoutVersion, not the versioned baseUrl.
            client.post("${controllerContainer.metaController.baseUrlWithoutVersion}/graphql") {
                header(
                    HttpHeaders.Authorization,
                    "Bearer ${controllerContainer.metaController.authToken}"
                )
                setBody(requestData)
                contentType(ContentType.Application.Json)
            }.body<MeetingSessionDataResponseV1>().let {
                // requireNotNull throws IllegalArgumentException if the session has no title or no
                // roomNodeLink, so a reply lacking either never becomes a MeetingSessionInfo.
                MeetingSessionInfo(
                    title = requireNotNull(it.data.session.title),
                    roomNodeLink = requireNotNull(it.data.session.roomNodeLink)
                )
            }
        } else {
            // V2 tokens post the IP payload to the REST room endpoint under the versioned baseUrl.
            client.post(controllerContainer.metaController.baseUrl + REST_ROOM_NODE_DATA_ENDPOINT) {
                header(
                    HttpHeaders.Authorization,
                    "Bearer ${controllerContainer.metaController.authToken}"
                )
                setBody(ipInformationPayload)
                contentType(ContentType.Application.Json)
            }.body<MeetingSessionDataWrapper>().let {
                // Only the title is required here; roomNodeLink and useHive are passed through as
                // decoded.
                MeetingSessionInfo(
                    title = requireNotNull(it.data.title),
                    roomNodeLink = it.data.roomNodeLink,
                    useHive = it.data.useHive
                )
            }
        }
    }

    /**
     * Decodes straight into IceServersWrapper; a reply that does not match that shape makes body()
     * throw.
     */
    override suspend fun getICEServers(): IceServersWrapper {
        return client.get(controllerContainer.metaController.baseUrlWithoutVersion + REST_ICE_SERVERS_ENDPOINT) {
            header(
                HttpHeaders.Authorization,
                "Bearer ${controllerContainer.metaController.authToken}"
            )
        }.body()
    }

    /**
     * V2 returns participant details in one authenticated request; V1 needs two calls, user
     * details and then the preset.
     */
    override suspend fun getParticipantInfo(): ParticipantInfo {
        return if (controllerContainer.metaController.isV2AuthToken) {
            client.get(controllerContainer.metaController.baseUrl + REST_PARTICIPANT_INFO_ENDPOINT) {
                header(
                    HttpHeaders.Authorization,
                    "Bearer ${controllerContainer.metaController.authToken}"
                )
            }.body<UserDataWrapper>().let {
                ParticipantInfo.getParticipantInfoFromV2(userData = it)
            }
        } else {
            // The V1 user details call sends the token as an authToken query parameter and sets no
            // Authorization header.
            client.get(
                "${controllerContainer.metaController.baseUrlWithoutVersion}${REST_BASIC_USER_DETAILS_ENDPOINT}?authToken=${controllerContainer.metaController.authToken}"
            ).body<UserDataWrapperV1>().let {
                // getUserPreset runs only after the user details have been decoded, so the V1 path
                // issues its requests in sequence.
                ParticipantInfo.getParticipantInfoFromV1(
                    userData = it,
                    userPresetData = getUserPreset()
                )
            }
        }
    }

    /**
     * Fetches the preset for the current room from the versioned baseUrl, sending the token both
     * as a header and inside the request body.
     */
    override suspend fun getUserPreset(): UserPresetDataWrapper {
        val roomName = controllerContainer.metaController.roomName

        return client.post(controllerContainer.metaController.baseUrl + REST_USER_PRESET_ENDPOINT) {
            header(
                HttpHeaders.Authorization,
                "Bearer ${controllerContainer.metaController.authToken}"
            )
            // clientType and version are fixed values in this request model.
            setBody(
                UserPresetRequestModel(
                    authToken = controllerContainer.metaController.authToken,
                    clientType = "CLIENT_APP",
                    roomName = roomName,
                    version = "0.5.0"
                )
            )
            contentType(ContentType.Application.Json)
        }.body()
    }

    /**
     * Starts a recording and returns only its id wrapped in RecordingInfo; the two token types
     * read that id from differently nested replies.
     */
    override suspend fun startRecording(): RecordingInfo {
        if (controllerContainer.metaController.isV2AuthToken) {
            // V2 names the meeting in the JSON body and reads data.id from the reply.
            return client.post(controllerContainer.metaController.baseUrl + REST_START_RECORDINGS_ENDPOINT) {
                header(
                    HttpHeaders.Authorization,
                    "Bearer ${controllerContainer.metaController.authToken}"
                )
                setBody(
                    StartRecordingModel(
                        meetingId = controllerContainer.metaController.meetingId
                    )
                )
                contentType(ContentType.Application.Json)
            }.body<RecordingResponseWrapperV2>()
                .data.id
                .let { RecordingInfo(id = it) }
        } else {
            // V1 puts organization and room in the path, sends no body, and reads
            // data.recording.id from the reply.
            val endpoint = controllerContainer.metaController.baseUrl + REST_START_RECORDINGS_V1_ENDPOINT.format(
                controllerContainer.metaController.orgId,
                controllerContainer.metaController.roomName
            )

            return client.post(endpoint) {
                header(
                    HttpHeaders.Authorization,
                    "Bearer ${controllerContainer.metaController.authToken}"
                )
                contentType(ContentType.Application.Json)
            }.body<RecordingResponseWrapper>()
                .data
                .recording
                .id
                .let { RecordingInfo(id = it) }
        }
    }

    /**
     * The reply is not read, so nothing here checks the status; the call throws only on transport
     * errors or timeouts.
     */
    override suspend fun stopRecording(recordingInfo: RecordingInfo) {
        if (controllerContainer.metaController.isV2AuthToken) {
            val endpoint = controllerContainer.metaController.baseUrl +
                    REST_STOP_RECORDINGS_ENDPOINT.format(recordingInfo.id)
            // V2 addresses the recording by id alone and sends StopRecordingModelV2 with the
            // action "stop".
            client.put(endpoint) {
                header(
                    HttpHeaders.Authorization,
                    "Bearer ${controllerContainer.metaController.authToken}"
                )
                setBody(
                    StopRecordingModelV2("stop")
                )
                contentType(ContentType.Application.Json)
            }
        } else {
            // V1 fills all three path slots in order: organization, room, then the id returned by
            // startRecording or getActiveRecording.
            val endpoint = controllerContainer.metaController.baseUrl + REST_STOP_RECORDINGS_V1_ENDPOINT.format(
                controllerContainer.metaController.orgId,
                controllerContainer.metaController.roomName,
                recordingInfo.id
            )

            client.put(endpoint) {
                header(
                    HttpHeaders.Authorization,
                    "Bearer ${controllerContainer.metaController.authToken}"
                )
                setBody(
                    StopRecordingModel("stop")
                )
                contentType(ContentType.Application.Json)
            }
        }
    }

    /**
     * Looks up the running recording, using the same reply shapes as startRecording for each token
     * type, so a reply that lacks the id field fails to decode.
     */
    override suspend fun getActiveRecording(): RecordingInfo {
        if (controllerContainer.metaController.isV2AuthToken) {
            val endpoint = controllerContainer.metaController.baseUrl + REST_ACTIVE_RECORDING_ENDPOINT.format(
                controllerContainer.metaController.meetingId
            )

            return client.get(endpoint) {
                header(
                    HttpHeaders.Authorization,
                    "Bearer ${controllerContainer.metaController.authToken}"
                )
                contentType(ContentType.Application.Json)
            }.body<RecordingResponseWrapperV2>().data.id.let { RecordingInfo(id = it) }
        } else {
            // The V1 template ends in a slash after the room name, so the request URL ends with
            // "/".
            val endpoint = controllerContainer.metaController.baseUrl + REST_ACTIVE_RECORDING_V1_ENDPOINT.format(
                controllerContainer.metaController.orgId,
                controllerContainer.metaController.roomName
            )

            return client.get(endpoint) {
                header(
                    HttpHeaders.Authorization,
                    "Bearer ${controllerContainer.metaController.authToken}"
                )
                contentType(ContentType.Application.Json)
            }.body<RecordingResponseWrapper>().data.recording.id.let { RecordingInfo(id = it) }
        }
    }

    /**
     * Plugin routes are built on baseUrlWithoutVersion and carry their own "/v2" prefix.
     */
    override suspend fun getPlugins(): MultiplePluginResponse {
        val url = controllerContainer.metaController.baseUrlWithoutVersion + REST_LIST_PLUGINS_ENDPOINT
        return client.get(url) {
            header(
                HttpHeaders.Authorization,
                "Bearer ${controllerContainer.metaController.authToken}"
            )
            contentType(ContentType.Application.Json)
        }.body()
    }

    /**
     * The plugin id is inserted as given, with no encoding, into the view path.
     */
    override suspend fun getPluginDetails(pluginId: String): PluginResponse {
        val url = controllerContainer.metaController.baseUrlWithoutVersion +
                REST_VIEW_PLUGIN_ENDPOINT.format(pluginId)

        return client.get(url) {
            header(
                HttpHeaders.Authorization,
                "Bearer ${controllerContainer.metaController.authToken}"
            )
            contentType(ContentType.Application.Json)
        }.body()
    }

    /**
     * Fetches a config file relative to a plugin's own base URL and sends no Authorization header.
     */
    override suspend fun getPluginConfig(pluginBaseUrl: String): PluginConfigResponse {
        val url = pluginBaseUrl + REST_PLUGIN_CONFIG_ENDPOINT
        return client.get(url) {
            contentType(ContentType.Application.Json)
        }.body()
    }

    /**
     * Posts room name and peer id so the server can authorize this peer for the plugin.
     */
    override suspend fun authorizePlugin(pluginId: String): PluginAuthResponse {
        val url = controllerContainer.metaController.baseUrlWithoutVersion +
                REST_AUTHORIZE_PLUGIN_ENDPOINT.format(pluginId)

        return client.post(url) {
            header(
                HttpHeaders.Authorization,
                "Bearer ${controllerContainer.metaController.authToken}"
            )
            contentType(ContentType.Application.Json)
            // The room name is sent, not metaController.meetingId.
            setBody(
                PluginAuthorizationModel(
                    roomName = controllerContainer.metaController.roomName,
                    peerId = controllerContainer.metaController.peerId
                )
            )
        }.body()
    }

    /**
     * Sends the log batch to the absolute logs endpoint with the meeting token as Bearer, ignoring
     * the reply.
     */
    override suspend fun uploadLogs(logs: PostDyteLogs) {
        client.post(REST_LOGS_ENDPOINT) {
            contentType(ContentType.Application.Json)
            header(
                HttpHeaders.Authorization,
                "Bearer ${controllerContainer.metaController.authToken}"
            )
            setBody(logs)
        }
    }

    /**
     * Reads the active stream's URL from data.url; a reply that does not decode as
     * ActiveLiveStreamResponse throws.
     */
    override suspend fun getLiveStreamUrl(): String {
        val endpoint = controllerContainer.metaController.baseUrl +
                LIVESTREAM_ENDPOINT.format(controllerContainer.metaController.meetingId)
        return client.get(endpoint).body<ActiveLiveStreamResponse>().data.url
    }

    /**
     * The reply is decoded and then discarded, so the call fails only if the request fails or the
     * body does not match StartLiveStreamResponse.
     */
    override suspend fun startLiveStream() {
        val endpoint = controllerContainer.metaController.baseUrl +
                LIVESTREAM_START_ENDPOINT.format(controllerContainer.metaController.meetingId)
        client.post(endpoint).body<StartLiveStreamResponse>()
    }

    /**
     * Like startLiveStream, this posts with no body and keeps only the decoding check as its
     * outcome.
     */
    override suspend fun stopLiveStream() {
        val endpoint = controllerContainer.metaController.baseUrl +
                LIVESTREAM_STOP_ENDPOINT.format(controllerContainer.metaController.meetingId)
        client.post(endpoint).body<StopLiveStreamResponse>()
    }

    /**
     * A separate Json configuration that only ignores unknown keys, without the coercion and null
     * settings of the client's serializer.
     */
    val json = Json {
        ignoreUnknownKeys = true
    }
}
