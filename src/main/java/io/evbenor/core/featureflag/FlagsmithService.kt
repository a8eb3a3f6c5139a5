/*
 * Loads per-identity feature flags from Flagsmith's edge API and answers later flag and config
 * lookups from memory. initializeWithUserContext turns the identifier and attributes into an
 * identify payload and posts it with the environment key header and a timeout. On a 200 response
 * it passes the JSON to parseAndStoreFlags, which fills featureFlags. isFeatureEnabled and
 * getConfigValue read only that map, so before a successful load they return false and an empty
 * string.
 */
package io.evbenor.core.featureflag

import io.evbenor.core.observability.DyteLogger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray


/**
 * timeout is the request limit for the identify call in milliseconds, 5000 by default.
 */
internal class FlagsmithService(
    private val environmentKey: String,
    private val httpClient: HttpClient,
    private var timeout: Long = 5000
) : FeatureFlagService {

    private data class FeatureFlag(val name: String, val enabled: Boolean, val value: String? = null)

    /**
     * Only parseAndStoreFlags writes here, and the map is never cleared, so a second load adds or
     * overwrites flags by name but keeps flags missing from the new response.
     */
    private val featureFlags: MutableMap<String, FeatureFlag> = mutableMapOf()

    override suspend fun initializeWithUserContext(identifier: String, userAttributes: Map<String, Any>) {
        val payload = createIdentifyPayload(identifier, userAttributes)

        try {
            val flagsmithResponse = httpClient.post {
                url.takeFrom(FLAGSMITH_URL_IDENTIFY)
                timeout {
                    // Applies the constructor timeout to this request only.
                    requestTimeoutMillis = this@FlagsmithService.timeout
                }
                contentType(ContentType.Application.Json)
                header(
                    HEADER_ENVIRONMENT_KEY,
                    environmentKey
                )
                setBody(payload)
            }

            // Any other status leaves featureFlags unchanged, and the map is still logged below.
            if (flagsmithResponse.status.value == HTTP_STATUS_CODE_OK) {
                val identifyResponseBody: JsonElement = flagsmithResponse.body()
                parseAndStoreFlags(featureFlags, identifyResponseBody)
            }
            // Logging has its own catch, so a failure while printing the map is reported here
            // instead of in the outer handler.
            try {
                DyteLogger.info("flagsmith::allFlags::" + featureFlags.toString())
            } catch (e: Exception) {
                DyteLogger.error("flagsmith::init::error", e)
            }
        } catch(e: Exception) {
            DyteLogger.error("flagsmith::init::error", e)
        }
    }

    /**
     * Expects a flags array whose entries hold feature.name, enabled and an optional
     * feature_state_value. A missing or non-array flags value stops all parsing, while a bad entry
     * is logged and skipped, so valid entries after it are still stored.
     */
    private fun parseAndStoreFlags(flagStore: MutableMap<String, FeatureFlag>, flagsmithJson: JsonElement) {
        try {
            val flagsmithFlags = flagsmithJson.jsonObject[RESPONSE_KEY_FLAGS]
                ?: throw IllegalStateException("flags array must be present")

            for (flagsmithFlag in flagsmithFlags.jsonArray) {
                try {
                    val flagFeature = flagsmithFlag.jsonObject["feature"]
                        ?: throw IllegalStateException("flag name must not be null")
                    val flagName = flagFeature.jsonObject[RESPONSE_KEY_FLAG_NAME]?.jsonPrimitive?.content
                        ?: throw IllegalStateException("flag name must not be null")
                    // Calling .boolean below throws for non-boolean content, which sends the entry
                    // to the catch and skips it.
                    val flagsmithFlagEnabled = flagsmithFlag
                        .jsonObject[RESPONSE_KEY_FLAG_ENABLED]
                        ?.jsonPrimitive
                        ?: throw IllegalStateException("flag enable status must be present")

                    // A missing key or a JSON null gives a null value, and a number such as 3 is
                    // stored as "3".
                    val flagsmithFlagValue = flagsmithFlag.jsonObject[RESPONSE_KEY_FLAG_VALUE]?.jsonPrimitive?.contentOrNull

                    // A later entry with the same name replaces an earlier one.
                    flagStore[flagName] = FeatureFlag(
                        flagName,
                        flagsmithFlagEnabled.boolean,
                        flagsmithFlagValue
                    )
                } catch (e: Exception) {
                    DyteLogger.error("FlagsmithRepository: failed to parse the flagsmith flag", e)
                }
            }
        } catch (e: Exception) {
            DyteLogger.error("FlagsmithRepository: failed to parse the flagsmithJson", e)
        }
    }

    override fun isFeatureEnabled(featureName: String): Boolean {
        // Unknown names and flags that were never loaded both read as false.
        return featureFlags[featureName]?.enabled ?: false
    }

    override fun getConfigValue(configName: String): String {
        // A flag with no stored value returns an empty string, just as an unknown name does.
        return featureFlags[configName]?.value ?: ""
    }

    private fun createIdentifyPayload(identifier: String, userAttributes: Map<String, Any>): JsonObject =
        buildJsonObject {
            put(IDENTIFY_PAYLOAD_KEY_IDENTIFIER, identifier)
            putJsonArray(IDENTIFY_PAYLOAD_KEY_TRAITS) {
                // Each map entry becomes one trait object, in the map's iteration order.
                userAttributes.forEach { (k,v) ->
                    add(
                        buildJsonObject {
                            put(IDENTIFY_PAYLOAD_KEY_TRAIT_KEY, k)
                            // Each value is sent as its string form, so true becomes "true" and 42
                            // becomes "42".
                            put(IDENTIFY_PAYLOAD_KEY_TRAIT_VALUE, "$v")
                        }
                    )
                }
            }
        }

    companion object {
        private const val HEADER_ENVIRONMENT_KEY = "X-Environment-Key"

        // Result keys for flags
        private const val RESPONSE_KEY_FLAGS = "flags"
        private const val RESPONSE_KEY_FLAG_NAME = "name"
        private const val RESPONSE_KEY_FLAG_ENABLED = "enabled"
        private const val RESPONSE_KEY_FLAG_VALUE = "feature_state_value"

        private const val FLAGSMITH_URL_FLAGS = "https://edge.api.flagsmith.com/api/v1/flags/"
        private const val FLAGSMITH_URL_IDENTIFY = "https://edge.api.flagsmith.com/api/v1/identities/"
        private const val HTTP_STATUS_CODE_OK = 200

        // Request keys for `/identities` payload
        private const val IDENTIFY_PAYLOAD_KEY_IDENTIFIER = "identifier"
        private const val IDENTIFY_PAYLOAD_KEY_TRAITS = "traits"
        private const val IDENTIFY_PAYLOAD_KEY_TRAIT_KEY = "trait_key"
        private const val IDENTIFY_PAYLOAD_KEY_TRAIT_VALUE = "trait_value"
    }
}
