/*
 * Checks and requests Android runtime permissions for the SDK's Permission values through one
 * Activity. Each Permission type is first turned into a manifest permission string, and storage
 * maps to a different string from API 30. askPermissions reports the current state directly before
 * API 23; otherwise it starts the system request and leaves the outcome to a
 * PollForPermissionsTimer, which is given both callbacks.
 */
package io.evbenor.core.platform

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import io.evbenor.core.controllers.Permission
import io.evbenor.core.controllers.PermissionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class DyteAndroidPlatformPermissions(
    private val activity: Activity,
) : IDytePlatformPermissionUtils {
    @RequiresApi(Build.VERSION_CODES.M)
    override fun arePermissionsGranted(permissions: List<Permission>): Boolean {
        val granted = mutableListOf<Permission>()
        val notGranted = mutableListOf<Permission>()
        // True only if every permission passes; an empty list returns true, and an unsupported
        // type throws from the mapping.
        for (permission in permissions) {
            if (isPermissionGrantedInternal(activity, permission)) {
                granted += permission
            } else {
                notGranted += permission
            }
        }
        if (notGranted.isEmpty()) {
            // all given permissions granted
            return true
        }
        return false
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun askPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit,
    ): Boolean {
        // Before API 23 permissions are granted at install and cannot be requested, so the
        // callbacks run at once.
        if (isLegacyVersion) {
            val remaining = permissions.filterNot { isPermissionGrantedInternal(activity, it) }
            if (remaining.isNotEmpty()) {
                onPermissionsDenied()
            } else {
                onPermissionsGranted()
            }
        } else {
            // An unsupported type throws here, before any dialog is shown.
            val platformPermissions = permissions.map { getPlatformPermission(it) }
            // The request code result is not read in this class; polling is what sees the user's
            // answer.
            activity.requestPermissions(
                platformPermissions.toTypedArray(),
                111,
            )
            // From API 30 storage is the special all-files access, which no runtime dialog grants:
            // the user grants it on its settings screen, and the polling below sees the answer.
            if (Manifest.permission.MANAGE_EXTERNAL_STORAGE in platformPermissions) {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${activity.packageName}")),
                )
            }
            // GlobalScope ties the polling to no lifecycle; it starts on the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                pollForPermissions(
                    permissions,
                    onPermissionGranted = onPermissionsGranted,
                    onPermissionsDenied = onPermissionsDenied,
                )
            }
        }
        // Both paths return true; the outcome arrives only through the callbacks.
        return true
    }

    @SuppressLint("NewApi")
    private fun pollForPermissions(
        permissions: List<Permission>,
        onPermissionGranted: () -> Unit,
        onPermissionsDenied: () -> Unit,
    ) {
        // Hands over the permissions, both callbacks and this instance; which callback runs, and
        // when, is up to the timer.
        val timer =
            PollForPermissionsTimer(
                permissions = permissions,
                dytePlatformPermissionUtils = this,
                onPermissionGranted = onPermissionGranted,
                onPermissionDenied = onPermissionsDenied,
            )
        timer.start()
    }

    private val isLegacyVersion: Boolean
        get() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M

    @RequiresApi(Build.VERSION_CODES.M)
    override fun isPermissionGranted(permission: Permission): Boolean = isPermissionGrantedInternal(activity, permission)

    /**
     * Example: MICROPHONE becomes RECORD_AUDIO; STORAGE becomes MANAGE_EXTERNAL_STORAGE on API 30
     * or newer and WRITE_EXTERNAL_STORAGE below it. Any other type throws.
     */
    private fun getPlatformPermission(permission: Permission): String =
        when (permission.type) {
            PermissionType.CAMERA -> {
                Manifest.permission.CAMERA
            }
            PermissionType.MICROPHONE -> {
                Manifest.permission.RECORD_AUDIO
            }
            PermissionType.STORAGE -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                } else {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }
            }
            else -> {
                throw IllegalArgumentException("permission type not supported ${permission.type}")
            }
        }

    // All-files access (storage from API 30) is granted as an app-op, which a self-check does not
    // see.
    @SuppressLint("NewApi")
    private fun isPermissionGrantedInternal(
        context: Context,
        permission: Permission,
    ): Boolean = if (getPlatformPermission(permission) == Manifest.permission.MANAGE_EXTERNAL_STORAGE) {
        // Reached only when the mapping gave MANAGE_EXTERNAL_STORAGE, which happens only on API 30
        // or newer, where this call exists.
        Environment.isExternalStorageManager()
    } else ContextCompat.checkSelfPermission(
        context,
        getPlatformPermission(permission),
    ) == PackageManager.PERMISSION_GRANTED
}
