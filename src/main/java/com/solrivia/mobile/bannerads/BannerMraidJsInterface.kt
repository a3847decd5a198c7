package com.solrivia.mobile.bannerads

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.ads.BaseMraidJsInterface

/**
 * MRAID JS bridge for banner ads; reports the "inline" placement type.
 */
class BannerMraidJsInterface(
    webView: WebView,
) : BaseMraidJsInterface(webView) {
    @JavascriptInterface
    override fun getPlacementType(): String = "inline"
}
