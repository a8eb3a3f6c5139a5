package io.evbenor.core.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Base of the small REST services: a JSON client of their own, and the one Json shared by REST and
 * socket payloads.
 */
abstract class BaseApiService {
    /**
     * Each service builds its own HttpClient; none is shared between services.
     */
    protected val client = HttpClient {
        // This is the companion's Json, so REST replies decode by the same rules as socket
        // payloads.
        install(ContentNegotiation) { json(json) }
    }

    companion object {
        /**
         * Decodes like ApiClient's client: unknown keys ignored, nulls and unknown enum values
         * coerced to defaults, null properties left out when encoding.
         */
        val json = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
            explicitNulls = false
        }
    }
}
