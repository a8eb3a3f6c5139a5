package io.evbenor.core.platform

import io.evbenor.core.controllers.IControllerContainer

/**
 * init must be called with the controller container before any other getter is used.
 */
public interface IDytePlatformUtilsProvider {
  fun init(controllerContainer: IControllerContainer);
  fun getPlatformUtils(): IDytePlatformUtils;
  fun getMediaUtils(): IDyteMediaUtils;
  fun getControllerContainer(): IControllerContainer;
  fun createWebView(): IDyteWebView;
  fun getVideoUtils(): IDyteVideoUtils;
  fun getPermissionUtils(): IDytePlatformPermissionUtils;
}
