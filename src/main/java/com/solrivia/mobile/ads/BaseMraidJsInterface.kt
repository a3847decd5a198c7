package com.solrivia.mobile.ads

import android.webkit.JavascriptInterface
import android.webkit.WebView

/** MRAID JS bridge; registers itself on [webView] under [JS_INTERFACE_NAME] when made. */
abstract class BaseMraidJsInterface(
    webView: WebView,
) {
    init {
        webView.addJavascriptInterface(this, JS_INTERFACE_NAME)
    }

    @JavascriptInterface
    abstract fun getPlacementType(): String

    companion object {
        const val JS_INTERFACE_NAME = "SolriviaMraidBridge"
    }
}
