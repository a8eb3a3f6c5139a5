/*
 * Wraps one Android WebView for plugin pages, passing messages both ways and forwarding
 * file-chooser requests. initializeWebView turns on scripting and storage, attaches a JavaScript
 * bridge and installs the clients. After each page load, an injected script sends
 * window.parent.postMessage to the bridge, which parses the string as a JSON object and passes it
 * to the listener. submitEvent sends the other way by calling window.postMessage in the page. A
 * file request stores WebView's callback and tells the listener, which must answer through
 * uploadFile.
 */
package io.evbenor.core.platform

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

@SuppressLint("SetJavaScriptEnabled")
internal class DyteAndroidWebView(private val utilsProvider: IDytePlatformUtilsProvider) : IDyteWebView {
  /**
   * Built at construction from the platform activity, so the provider must already be initialised.
   */
  private val webViewInstance: WebView = WebView(this.utilsProvider.platformUtils.getActivity() as Context);
  private var listener: IDyteWebViewListener? = null;
  private var filePathCallback: ValueCallback<Array<Uri>>? = null;

  override fun loadURL(url: String) {
    this.webViewInstance.loadUrl(url);
  }

  override fun initializeWebView() {
    this.bindWebView(this.webViewInstance);
  }

  override fun setListener(listener: IDyteWebViewListener) {
    this.listener = listener;
    // The listener is held in two places: here for file requests, and inside the bridge for page
    // messages.
    jsWebViewInterface.setInterfaceListener(listener);
  }

  override fun removeListener() {
    this.listener = null;
    jsWebViewInterface.removeInterfaceListener();
  }

  override fun getWebView(): WebView {
    return this.webViewInstance;
  }

  private fun bindWebView(webView: WebView) {
    webView.settings.javaScriptEnabled = true;
    webView.settings.domStorageEnabled = true;
    webView.settings.databaseEnabled = true;
    webView.settings.mediaPlaybackRequiresUserGesture = false;

    // Cache and history are wiped on each bind, so pages are fetched fresh.
    webView.clearCache(true);
    webView.clearHistory();

    // The bridge appears to page scripts as a global named by NAME_JS_INTERFACE, and the injected
    // script calls it by that name.
    webView.addJavascriptInterface(jsWebViewInterface, NAME_JS_INTERFACE);
    webView.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url);
        // Emulate window.parent.postMessage() on the loaded page
        view?.evaluateJavascript(jsListenerScript, null);
      }
    }

    webView.webChromeClient = object : WebChromeClient() {
      override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
      ): Boolean {
        // The callback is kept until uploadFile answers it; returning true tells WebView the app
        // will supply the result.
        this@DyteAndroidWebView.filePathCallback = filePathCallback;

        this@DyteAndroidWebView.listener?.onFileRequest();
        return true;
      }
    }
  }

  override fun submitEvent(payload: JsonObject) {
    // The payload's JSON text is placed inline as a JavaScript object literal.
    this.webViewInstance.evaluateJavascript("""
        window.postMessage($payload);
      """.trimIndent(), null);
  }

  override fun uploadFile(dytePluginFile: DytePluginFile) {
    // A cancelled or empty result delivers null, so the page's request is still answered.
    if (dytePluginFile.resultCode == RESULT_OK && dytePluginFile.data != null) {
      this.filePathCallback?.onReceiveValue(
        WebChromeClient.FileChooserParams.parseResult(dytePluginFile.resultCode, dytePluginFile.data)
      );
    } else {
      this.filePathCallback?.onReceiveValue(null);
    }

    // Cleared so that a later uploadFile without a new request reaches no callback.
    this.filePathCallback = null;
  }

  private val jsWebViewInterface = WebViewInterface();

  companion object {
    /**
     * Name of the JavascriptInterface object that will be attached to every WebView.
     */
    private const val NAME_JS_INTERFACE = "WebViewInterface";

    /**
     * Javascript snippet to emulate window.parent.postMessage() on the HTML side.
     */
    internal val jsListenerScript = """
      window.parent = {};
      window.parent.postMessage = function(message) {
        var formattedJSON = JSON.stringify(message);
        $NAME_JS_INTERFACE.postMessage(formattedJSON);
      };
    """.trimIndent();
  }

  private class WebViewInterface {
    /**
     * Listener to the JavascriptInterface that will be called everytime a webpage inside the WebView has sent a message using window.parent.postMessage().
     */
    private var interfaceListener: IDyteWebViewListener? = null;

    fun setInterfaceListener(listener: IDyteWebViewListener) {
      this.interfaceListener = listener;
    }

    fun removeInterfaceListener() {
      this.interfaceListener = null;
    }

    /**
     * JavaScript interface for window.parent.postMessage function. Every message passed in stringified JSON format.
     * The parsed message is forwarded to the attached listener.
     * @param messageJson Stringified JSON of the message sent by the webpage inside a WebView
     */
    @android.webkit.JavascriptInterface
    fun postMessage(messageJson: String) {
      // WebView calls this on its own thread, not the main thread; a message that is not a JSON
      // object makes jsonObject throw.
      this.interfaceListener?.onWebViewMessage(Json.Default.parseToJsonElement(messageJson).jsonObject);
    };
  };
}
