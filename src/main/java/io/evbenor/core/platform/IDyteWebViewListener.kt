package io.evbenor.core.platform

import kotlinx.serialization.json.JsonObject

/**
 * Both callbacks come from the page hosted by an IDyteWebView, which holds one listener at a time.
 */
internal interface IDyteWebViewListener {
    /** A message the page sent with window.parent.postMessage. */
    fun onWebViewMessage(message: JsonObject)

    /** The page opened a file chooser; answer with IDyteWebView.uploadFile. */
    fun onFileRequest()
}
