package io.evbenor.core.controllers

import io.evbenor.core.ControllerScopeProvider

/**
 * Base of the controllers: a serial scope and the container through which they reach each other.
 */
abstract class BaseController internal constructor(
    @JvmField internal val controllerContainer: IControllerContainer
) : ControllerScopeProvider() {

    /**
     * Returns the same container as the field.
     */
    internal fun getControllerContainer(): IControllerContainer = controllerContainer

    /**
     * Does nothing by default. Controller calls init only on some controllers, right after
     * constructing them.
     */
    open fun init() {
    }
}
