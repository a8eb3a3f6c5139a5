/*
 * Requests a presigned upload URL from a meetings backend by POSTing a JSON body with a filename
 * and room identifier to a path under baseUrl. The response is decoded into PresignedUrlResponse,
 * and any failure other than coroutine cancellation becomes null. Requests go through the client
 * inherited from BaseApiService.
 */
package io.evbenor.core.network

import io.evbenor.core.network.models.PresignedUrlRequest
import io.evbenor.core.network.models.PresignedUrlResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class PresignedUrlApiService(private val baseUrl: String) : BaseApiService() {

    /**
     * ERROR level makes every call fail to compile, so getPresignedUrl2 is the only usable entry
     * point.
     */
    @Deprecated(
        message = "PresignedUrl endpoint requires room-uuid instead of meetingRoomName.",
        replaceWith = ReplaceWith("getPresignedUrl2(filename: String, roomUuid: String)"),
        DeprecationLevel.ERROR
    )
    suspend fun getPresignedUrl(
        filename: String?,
        meetingRoomName: String
    ): PresignedUrlResponse? {
        return try {
            client.post(baseUrl + "/meetings/genPreSignedUploadUrl") {
                contentType(ContentType.Application.Json)
                setBody(PresignedUrlRequest(meetingRoomName, filename))
            }.body<PresignedUrlResponse?>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getPresignedUrl2(
        filename: String,
        roomUuid: String
    ): PresignedUrlResponse? {
        return try {
            client.post(baseUrl + "/v1/meetings/genPreSignedUploadUrl") {
                contentType(ContentType.Application.Json)
                setBody(PresignedUrlRequest2(roomUuid, filename))
            }.body<PresignedUrlResponse?>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Network, status and decoding failures all collapse to null, so callers cannot tell
            // them apart.
            null
        }
    }

    companion object {
        internal fun getBaseUrl(dyteBaseUrl: String): String {
            return dyteBaseUrl.substringBeforeLast('/')
        }
    }

    @Serializable
    private data class PresignedUrlRequest2(
        @SerialName("roomUUID")
        val roomUuid: String,
        val filename: String?
    )
}
