/*
 * Wraps an Activity in an Android platform provider and returns a DyteMobileClient built on it.
 */
package io.evbenor.core

import android.app.Activity
import io.evbenor.core.platform.DyteAndroidPlatformProvider

object DyteMeetingBuilder {
  fun build(activity: Activity): IDyteClient {
    val platformProvider = DyteAndroidPlatformProvider(activity)

    return DyteMobileClient(platformProvider)
  }
}
