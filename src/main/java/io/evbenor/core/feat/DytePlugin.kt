package io.evbenor.core.feat

import android.webkit.WebView
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.platform.DytePluginFile
import io.evbenor.core.platform.IDyteWebView
import io.evbenor.core.platform.IDyteWebViewListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * One plugin of the meeting's catalogue. Activating and deactivating only ask the plugins
 * controller; the plugin becomes active for the local user when the controller calls enableLocal,
 * which loads the plugin page into a web view.
 */
class DytePlugin internal constructor(
    val id: String,
    val name: String,
    val description: String,
    val picture: String,
    val private: Boolean,
    val staggered: Boolean,
    val baseURL: String,
    private val controllerContainer: IControllerContainer
) {

    /**
     * Created on first use. Controller calls run on it one at a time, in call order.
     */
    private val serialScope by lazy { CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DytePlugin")) }

    // Web views may only be touched on the main thread.
    private val mainScope = CoroutineScope(Dispatchers.Main)

    /**
     * Set on the main thread in enableLocal; disableLocal clears it on whatever thread calls it.
     */
    private var webView: IDyteWebView? = null

    @Volatile
    var isActive: Boolean = false
        private set

    /**
     * User id of whoever enabled the plugin; null while it is not active.
     */
    @Volatile
    var enabledBy: String? = null
        private set

    private val webViewListener = object : IDyteWebViewListener {
        override fun onWebViewMessage(message: JsonObject) {
            // The app event fires at once; the controller call is queued on serialScope behind any
            // pending activate or deactivate.
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPluginMessage(message))
            serialScope.launch {
                controllerContainer.pluginsController.handlePluginMessage(id, message)
            }
        }

        override fun onFileRequest() {
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPluginFileRequest(this@DytePlugin))
        }
    }

    /**
     * Throws at once when the local user may not launch plugins; otherwise the request is sent
     * later, and OnPluginEnabled tells when the plugin is active.
     */
    fun activate() {
        // Checked on the caller's thread, so a forbidden call throws here instead of inside the
        // launched coroutine.
        if (!controllerContainer.presetController.canStartPlugins()) {
            throw UnsupportedOperationException("not allowed to start plugin")
        }
        serialScope.launch {
            controllerContainer.pluginsController.launchPlugin(id, staggered)
        }
    }

    fun deactivate() {
        // closePlugins() is the close permission check; false throws before anything is queued.
        if (!controllerContainer.presetController.closePlugins()) {
            throw UnsupportedOperationException("not allowed to close plugin")
        }
        serialScope.launch {
            controllerContainer.pluginsController.closePlugin(id)
        }
    }

    /**
     * The web view showing the plugin page; only there while the plugin is active.
     */
    fun getPluginView(): WebView {
        // requireNotNull throws IllegalArgumentException before enableLocal and after
        // disableLocal.
        return requireNotNull(webView) { "plugin $name is not active" }.getWebView()
    }

    /**
     * Answers the page's file request (see onPluginFileRequest) with the chooser's result.
     */
    fun uploadFile(file: DytePluginFile) {
        // webView is read on the main thread when the coroutine runs; if the plugin was disabled
        // by then, the file is dropped.
        mainScope.launch { webView?.uploadFile(file) }
    }

    internal suspend fun enableLocal(authToken: String, url: String, enabledBy: String) {
        withContext(Dispatchers.Main) {
            // An existing web view is reused, so a repeated enable reloads the page instead of
            // creating a second view.
            val view = webView ?: controllerContainer.platformUtilsProvider.createWebView().also {
                it.initializeWebView()
                webView = it
            }
            view.setListener(webViewListener)
            view.loadURL(url)
        }
        // isActive turns true only after the web view exists and the page load was started.
        this.enabledBy = enabledBy
        isActive = true
    }

    internal fun disableLocal() {
        isActive = false
        enabledBy = null
        // Removing the listener stops messages and file requests from the old page reaching the
        // controller.
        webView?.removeListener()
        webView = null
    }

    /**
     * Posts the event to the plugin page; dropped while the plugin has no web view.
     */
    internal fun submitEvent(payload: JsonObject) {
        // The view is captured before launching, so an event posted just before disableLocal still
        // reaches the old view.
        val view = webView ?: return
        mainScope.launch { view.submitEvent(payload) }
    }
}
