/*
 * Holds the Android platform helpers, creates them together in init, and hands them out through
 * the provider interface. Every helper except the permissions helper receives this provider, so it
 * can later reach the controller container and the other helpers. createWebView builds a new web
 * view on each call. init must run first: until then the helper getters fail in requireNotNull,
 * and controllerContainer fails as an unset lateinit.
 */
package io.evbenor.core.platform

import android.app.Activity
import io.evbenor.core.controllers.IControllerContainer

internal class DyteAndroidPlatformProvider(private val activity: Activity): IDytePlatformUtilsProvider {
  private lateinit var _controllerContainer: IControllerContainer;
  private var platformUtilsOrNull: DyteAndroidPlatform? = null;
  private var loggerUtils: DyteAndroidLogger? = null;
  private var mediaUtilsOrNull: DyteAndroidMedia? = null;
  private var videoUtilsOrNull: DyteAndroidVideoUtils? = null;
  private var platformPermissionsUtilsOrNull: DyteAndroidPlatformPermissions? = null;

  /**
   * Calling init again replaces every helper with a new instance.
   */
  override fun init(controllerContainer: IControllerContainer) {
    this._controllerContainer = controllerContainer;
    loggerUtils = DyteAndroidLogger();
    mediaUtilsOrNull = DyteAndroidMedia(this);
    videoUtilsOrNull = DyteAndroidVideoUtils(this);
    platformUtilsOrNull = DyteAndroidPlatform(this.activity, this);
    platformPermissionsUtilsOrNull = DyteAndroidPlatformPermissions(this.activity);
  }

  override val platformUtils: IDytePlatformUtils get() {
    return requireNotNull(this.platformUtilsOrNull);
  }

  override val mediaUtils: IDyteMediaUtils get() {
    return requireNotNull(this.mediaUtilsOrNull);
  }

  override val controllerContainer: IControllerContainer get() {
    return this._controllerContainer;
  };

  /**
   * The web view's constructor reads platformUtils, so this too works only after init.
   */
  override fun createWebView(): IDyteWebView {
    return DyteAndroidWebView(this);
  }

  override val videoUtils: IDyteVideoUtils get() {
    return requireNotNull(this.videoUtilsOrNull);
  }

  override val permissionUtils: IDytePlatformPermissionUtils get() {
    return requireNotNull(this.platformPermissionsUtilsOrNull);
  }
}
