/*
 * Exposes the plugin controller's full and active plugin collections, read fresh on each access.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer

class DytePlugins internal constructor(private val controller: IControllerContainer) {

  val all get() = controller.pluginsController.allPlugins

  val active get() = controller.pluginsController.activePlugins
}
