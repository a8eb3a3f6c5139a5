package io.evbenor.core.platform

import android.net.Uri

/**
 * Device, time and file services of the host platform. The context getters return Any so that
 * shared code stays free of Android types; Android callers cast them back.
 */
internal interface IDytePlatformUtils {
    val osName: String
    val osVersion: String
    val deviceInfo: String
    val deviceModel: String
    val deviceType: String
    val sdkType: String
    /** Battery charge in percent, as text. */
    val batteryLevel: String

    fun getCurrentTime(): Long
    fun getUuid(): String
    fun getAndroidApplicationContext(): Any
    fun getActivity(): Any
    /** The span between two timestamps as "mm:ss". */
    fun getDiff(startTime: String, endTime: String): String
    fun getUtcTimeNow(): String
    fun getUserDisplayableTime(time: Long): String
    /**
     * Returns the whole file as one array, so all of it is held in memory at once.
     */
    fun getFileContent(filePath: String): ByteArray
    fun printThread(desc: String?)
    fun listenForCrashes()
    /** The meetingId claim of an auth token, or null when it has none. */
    fun decodeAuthToken(authToken: String): String?
    fun getUrlEncodedString(stringToEncode: String): String
    /**
     * Takes a file path here or a content Uri in the overload below. Either may return null, so
     * callers must handle a missing file.
     */
    fun getPlatformFile(path: String): PlatformFile?
    fun getPlatformFile(uri: Uri): PlatformFile?
    fun runOnMainThread(runnable: () -> Unit)
}
