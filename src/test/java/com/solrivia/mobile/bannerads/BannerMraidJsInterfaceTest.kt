/*
 * Checks that making a banner MRAID bridge registers that same object on the WebView under
 * JS_INTERFACE_NAME, as the base class's init does. It also checks that the bridge answers
 * "inline" for placement type.
 */
package com.solrivia.mobile.bannerads

import android.webkit.WebView
import com.solrivia.mobile.ads.BaseMraidJsInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerMraidJsInterfaceTest {
    @Test
    fun registersOnWebViewAndAnswersInline() {
        val webView = WebView(RuntimeEnvironment.getApplication())
        val bridge = BannerMraidJsInterface(webView)

        // assertSame rather than equality: the registered object must be the bridge itself.
        assertSame(bridge, shadowOf(webView).getJavascriptInterface(BaseMraidJsInterface.JS_INTERFACE_NAME))
        assertEquals("inline", bridge.getPlacementType())
    }
}
