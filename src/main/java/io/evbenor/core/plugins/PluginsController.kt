package io.evbenor.core.plugins

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DytePlugin
import io.ktor.http.URLBuilder
import io.ktor.http.set
import kotlinx.serialization.json.JsonObject

/**
 * Base of the plugin controllers of the room-node and the socket-service paths: the plugin
 * catalogue, the plugins active for the local user, and how a plugin is enabled locally.
 */
abstract class PluginsController internal constructor(
    private val controllerContainer: IControllerContainer
) {
    /**
     * Both maps are keyed by plugin id: _allPlugins is the catalogue, and _activePlugins the
     * subset enabled for the local user.
     */
    protected val _allPlugins = mutableMapOf<String, DytePlugin>()
    protected val _activePlugins = mutableMapOf<String, DytePlugin>()

    /**
     * Snapshot lists, so later catalogue changes are not reflected in them.
     */
    val allPlugins: List<DytePlugin>
        get() = _allPlugins.values.toList()

    val activePlugins: List<DytePlugin>
        get() = _activePlugins.values.toList()

    abstract suspend fun init()

    abstract suspend fun launchPlugin(pluginId: String, staggered: Boolean)

    abstract suspend fun closePlugin(pluginId: String)

    abstract suspend fun handlePluginMessage(pluginId: String, message: JsonObject)

    /**
     * Returns quietly without enabling when the plugin is already active, is not in the
     * catalogue, or authorisation fails. Callers detect success by checking _activePlugins.
     */
    protected suspend fun enablePluginForLocalUser(pluginId: String, pluginInitiatorUserId: String) {
        // A plugin that is present but no longer active is enabled again and its map entry
        // replaced.
        if (_activePlugins[pluginId]?.isActive == true) return
        val plugin = _allPlugins[pluginId] ?: return

        // Any exception from authorisation, URL building or enableLocal is caught here and leaves
        // the plugin out of _activePlugins.
        try {
            val authTokenResponse = controllerContainer.apiClient.authorizePlugin(plugin.id)
            val pluginAuthToken = authTokenResponse.data.token
            // Appends authToken, id and pluginInitiatorId to whatever query baseURL already
            // carries. The pluginInitiatorId value is the local user's id, while enableLocal
            // receives pluginInitiatorUserId.
            val pluginURL = URLBuilder(plugin.baseURL).apply {
                set {
                    parameters.append("authToken", pluginAuthToken)
                    parameters.append("id", plugin.id)
                    parameters.append("pluginInitiatorId", controllerContainer.selfController.self.id)
                }
            }.buildString()
            plugin.enableLocal(pluginAuthToken, pluginURL, pluginInitiatorUserId)
            // Added only after enableLocal returns, so a throw there leaves the plugin inactive.
            _activePlugins[plugin.id] = plugin
        } catch (e: Exception) {
        }
    }

    /**
     * Events for plugins that are not active for the local user are dropped.
     */
    protected fun submitEventToPlugin(pluginId: String, message: JsonObject) {
        _activePlugins[pluginId]?.submitEvent(message)
    }
}
