/*
 * Gives Android helpers the controller container, the media, video, permission and platform
 * utilities, and new web views; init supplies the container.
 */
package io.evbenor.core.platform

import io.evbenor.core.controllers.IControllerContainer

internal interface IDytePlatformUtilsProvider {
  fun init(controllerContainer: IControllerContainer);
  val platformUtils: IDytePlatformUtils;
  val mediaUtils: IDyteMediaUtils;
  val controllerContainer: IControllerContainer;
  fun createWebView(): IDyteWebView;
  val videoUtils: IDyteVideoUtils;
  val permissionUtils: IDytePlatformPermissionUtils;
}
