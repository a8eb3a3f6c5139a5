/*
 * Implements the platform utilities for Android on top of one Activity: clock and UUID values,
 * timestamp formatting, reading files from paths and content URIs, reading the meeting id from a
 * token payload, device details, battery level, crash logging and running code on the main thread.
 * getUtcTimeNow writes timestamps with six fraction digits, the same shape getDiff reads. Both
 * file readers load the whole content into memory and report failures as null after logging. The
 * battery level goes through utilsProvider's platform utilities rather than this activity, so that
 * provider must already hold a platform whose application context is a Context.
 */
package io.evbenor.core.platform

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import io.evbenor.core.observability.DyteLogger
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs
import org.json.JSONObject

internal class DyteAndroidPlatform(
    private val activity: Activity,
    private val utilsProvider: IDytePlatformUtilsProvider,
) : IDytePlatformUtils {
    override fun getCurrentTime(): Long = System.currentTimeMillis()

    override fun getUuid(): String = UUID.randomUUID().toString()

    /**
     * Returned as Any; getPlatformFile casts it back to Application and gives up with null if that
     * cast fails.
     */
    override fun getAndroidApplicationContext(): Any = activity.application

    override fun getActivity(): Any = activity

    @SuppressLint("SimpleDateFormat")
    override fun getDiff(
        startTime: String,
        endTime: String,
    ): String {
        // The inputs carry six fraction digits, but SimpleDateFormat reads "S" as milliseconds,
        // so "123456" would parse as 123456 ms (about two minutes), not 0.123456 s. The fraction
        // is cut to its first three digits, the milliseconds, before parsing. No time zone is
        // set, so both inputs are read in the device zone; only their difference is used, so that
        // cancels out.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // Group 1 keeps the dot and the first three digits: ".123456Z" becomes ".123Z". Input with
        // no fraction does not match, and the pattern's ".SSS" then makes parse throw.
        val millisOnly = Regex("(\\.\\d{3})\\d*")
        val startDate = formatter.parse(startTime.replaceFirst(millisOnly, "$1"))
        val endDate = formatter.parse(endTime.replaceFirst(millisOnly, "$1"))

        // The absolute value makes argument order irrelevant, and the Int holds differences up to
        // about 24.8 days.
        val millisDiff =
            abs(
                requireNotNull(startDate).time -
                    requireNotNull(endDate).time,
            ).toInt()

        // Example: 125,500 ms gives 125 s, so 5 seconds and (125,500 - 5) / 1000 / 60 = 2 minutes,
        // shown as "02:05". Minutes are not wrapped into hours: 3,723,000 ms shows as "62:03".
        val secondsDiff = millisDiff / 1000 % 60
        val minutes = (millisDiff - secondsDiff) / 1000 / 60

        var secondsDiffString = secondsDiff.toString()
        if (secondsDiff < 10) {
            secondsDiffString = "0$secondsDiffString"
        }

        // Only values below 10 get a leading zero, so 100 or more minutes print as three digits.
        var minutesDiffString = minutes.toString()
        if (minutes < 10) {
            minutesDiffString = "0$minutesDiffString"
        }
        return "$minutesDiffString:$secondsDiffString"
    }

    @SuppressLint("SimpleDateFormat")
    override fun getUtcTimeNow(): String {
        // Six fraction digits are microseconds: the milliseconds followed by three zeros.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'")
        // Formatting in UTC is what makes the literal trailing Z correct.
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        val now = Date()
        return formatter.format(now)
    }

    @SuppressLint("SimpleDateFormat")
    override fun getUserDisplayableTime(time: Long): String {
        // Formats in the device's default time zone, as 24-hour hours and minutes.
        val formatter = SimpleDateFormat("HH:mm")
        return formatter.format(Date(time))
    }

    /**
     * A missing or unreadable path throws instead of returning null, unlike getPlatformFile.
     */
    override fun getFileContent(filePath: String): ByteArray = File(filePath).readBytes()

    override fun printThread(desc: String?) {
        Log.v("DyteMobileClient", "current thread ${Thread.currentThread().name} for $desc")
    }

    override fun listenForCrashes() {
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Each call wraps whatever handler is in place, so after two calls every crash is logged
        // twice before reaching the earlier handler.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            DyteLogger.error(e.message ?: "crash happened, reason unknown")
            // Passing the crash on keeps the process's previous crash behaviour; with no earlier
            // handler only the log happens.
            defaultExceptionHandler?.uncaughtException(t, e)
        }
    }

    override val osName: String = "android"

    /**
     * The numeric API level, not the release name.
     */
    override val osVersion: String get() = Build.VERSION.SDK_INT.toString()

    override val deviceInfo: String get() = "${Build.MODEL} | ${Build.MANUFACTURER} | ${Build.VERSION.SDK_INT}"

    override fun decodeAuthToken(authToken: String): String? {
        try {
            // A JWT has three dot-separated parts; the payload is the second. A token with no dot,
            // bad encoding or a payload that is not JSON is reported as an invalid token.
            val parts = authToken.split("\\.".toRegex())
            val jsonObject = JSONObject(getJson(parts[1]))
            // A payload without meetingId gives null rather than an error.
            var meetingId: String? = null
            if (jsonObject.has("meetingId")) {
                meetingId = jsonObject.getString("meetingId")
            }
            return meetingId
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid auth token")
        }
    }

    private fun getJson(strEncoded: String): String {
        val decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE)
        return String(decodedBytes, Charsets.UTF_8)
    }

    /**
     * Form encoding: spaces become "+".
     */
    override fun getUrlEncodedString(stringToEncode: String): String = URLEncoder.encode(stringToEncode, "UTF-8")

    override fun getPlatformFile(path: String): PlatformFile? {
        try {
            val file = File(path)
            // Null when the extension is empty or unknown; the file is still returned.
            val mimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    file.extension,
                )
            return PlatformFile(
                name = file.name,
                mimeType = mimeType,
                size = file.length(),
                content = file.readBytes(),
            )
        } catch (e: Exception) {
            DyteLogger.error("DyteAndroidPlatform | getPlatformFile| path=$path", e)
            return null
        }
    }

    override fun getPlatformFile(uri: Uri): PlatformFile? {
        // Any context that is not an Application ends the lookup with null before the resolver is
        // queried.
        val context = getAndroidApplicationContext() as? Application ?: return null
        val dyteContext = context.applicationContext ?: return null
        val contentResolver = dyteContext.contentResolver

        try {
            // A null cursor skips the block and returns null.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameColIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A missing column gives index -1, so the read below throws and the catch-all
                // returns null.
                val sizeColIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

                // Only the first row is used; an empty cursor returns null.
                if (cursor.moveToFirst()) {
                    val name = cursor.getString(nameColIndex)
                    val size = cursor.getLong(sizeColIndex)
                    val mimeType = contentResolver.getType(uri)
                    // A null stream is turned into an IOException so it is logged like any other
                    // read failure.
                    val content =
                        contentResolver.openInputStream(uri)?.use { inputStream ->
                            readFileContent(inputStream)
                        } ?: throw IOException("Could not open input stream to read file")

                    return PlatformFile(
                        name = name,
                        mimeType = mimeType,
                        size = size,
                        content = content,
                    )
                }
            }
        } catch (e: FileNotFoundException) {
            DyteLogger.error("DyteAndroidPlatform | getPlatformFile | ${e.message} | uri=${uri}")
        } catch (e: IOException) {
            DyteLogger.error("DyteAndroidPlatform | getPlatformFile | uri=${uri}", e)
        } catch (e: Exception) {
            DyteLogger.error("DyteAndroidPlatform | getPlatformFile | uri=${uri}", e)
        }
        return null
    }

    override val deviceModel: String get() = "${Build.MANUFACTURER} | ${Build.MODEL}"

    override val deviceType: String = "android"

    override val sdkType: String = "android-core"

    override val batteryLevel: String get() {
        val batteryManager =
            (utilsProvider.platformUtils.getAndroidApplicationContext() as Context)
                .getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The capacity property is the charge as a whole percentage.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString()
    }

    override fun runOnMainThread(runnable: () -> Unit) {
        // runOnUiThread runs the block at once when already on the UI thread, otherwise posts it.
        activity.runOnUiThread {
            runnable.invoke()
        }
    }

    private fun readFileContent(inputStream: InputStream): ByteArray = inputStream.readBytes()
}
