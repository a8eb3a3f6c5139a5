package io.evbenor.core.platform

import android.webkit.WebView
import kotlinx.serialization.json.JsonObject

/**
 * A web view that hosts a plugin page and relays messages both ways.
 */
internal interface IDyteWebView {
    /** Must run once before the first loadURL. */
    fun initializeWebView()
    /**
     * Set the listener first if the page's earliest messages and file requests must be caught.
     */
    fun loadURL(url: String)
    fun setListener(listener: IDyteWebViewListener)
    /**
     * Afterwards, page messages and file requests reach no listener until setListener is called
     * again.
     */
    fun removeListener()
    fun getWebView(): WebView
    /** Posts the payload to the page as a window message. */
    fun submitEvent(payload: JsonObject)
    /** Answers the page's pending file request. */
    fun uploadFile(dytePluginFile: DytePluginFile)
}
