package io.evbenor.core.platform

import android.os.CountDownTimer
import io.evbenor.core.controllers.Permission

/**
 * Checks every [intervalMillis] whether all permissions have been granted, as a request dialog
 * gives no direct answer here. The first check that finds them granted calls onPermissionGranted;
 * if they are still not granted when [timeoutMillis] has passed, onPermissionDenied is called.
 * Exactly one callback runs. Must be started on a thread with a Looper.
 */
internal class PollForPermissionsTimer(
    private val permissions: List<Permission>,
    private val dytePlatformPermissionUtils: IDytePlatformPermissionUtils,
    private val onPermissionGranted: () -> Unit,
    private val onPermissionDenied: () -> Unit,
    timeoutMillis: Long = 60_000,
    intervalMillis: Long = 500,
) : CountDownTimer(timeoutMillis, intervalMillis) {
    /**
     * With the defaults there is one check every 500 ms for 60 s, so about 120 checks in all.
     */
    override fun onTick(millisUntilFinished: Long) {
        if (dytePlatformPermissionUtils.arePermissionsGranted(permissions)) {
            // Cancel before the callback so no later tick or onFinish can run a second callback
            // after this grant.
            cancel()
            onPermissionGranted()
        }
    }

    /**
     * Runs only when no tick found the grant. One last check catches a grant that lands between
     * the final tick and the end.
     */
    override fun onFinish() {
        if (dytePlatformPermissionUtils.arePermissionsGranted(permissions)) {
            onPermissionGranted()
        } else {
            onPermissionDenied()
        }
    }
}
