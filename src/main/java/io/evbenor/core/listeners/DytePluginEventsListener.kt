package io.evbenor.core.listeners

import io.evbenor.core.feat.DytePlugin
import kotlinx.serialization.json.JsonObject

/**
 * Each method defaults to a no-op, so implementers override only what they handle.
 */
interface DytePluginEventsListener {
    fun onPluginActivated(plugin: DytePlugin) = Unit
    fun onPluginDeactivated(plugin: DytePlugin) = Unit
    /**
     * The plugin page's raw JSON; unlike the other callbacks, it carries no DytePlugin.
     */
    fun onPluginMessage(message: JsonObject) = Unit
    /**
     * The plugin page asked for a file; answer with DytePlugin.uploadFile.
     */
    fun onPluginFileRequest(plugin: DytePlugin) = Unit
}
