/*
 * Walks the SDK end to end under Robolectric and prints each step rather than asserting anything.
 * It grants permissions, makes the running SDK instance over an in-memory ad service, and prints
 * device data and screen size. It then bids and loads a 320x50 banner on the main dispatcher.
 * Last, it reads the placement type through the bridge registered on a WebView.
 */
package com.solrivia.mobile

import android.Manifest
import android.os.Looper
import android.webkit.WebView
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.BaseMraidJsInterface
import com.solrivia.mobile.bannerads.BannerMraidJsInterface
import com.solrivia.mobile.bannerads.BannerSplitBidController
import com.solrivia.mobile.bannerads.runOnMain
import com.solrivia.stubs.StubAdService
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's part; run by the README's example command, not by the tests. */
@RunWith(RobolectricTestRunner::class)
class SolriviaExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_NETWORK_STATE,
            "com.google.android.gms.permission.AD_ID",
        )
        val adService = StubAdService()
        // Constructing it sets SolriviaMobileInternal.instance; the object is not used again here.
        SolriviaMobileInternal(adService)
        val deviceDataService = AndroidDeviceDataService(app, SdkPlugin("example-mediation"))
        println("device data: ${runBlocking { deviceDataService.getDeviceData() }}")
        println("screen in dp: ${deviceDataService.getScreenVirtualWidthAndHeight()}")
        // Session events are launched on the main dispatcher, so idling the paused looper runs any
        // reports queued while device data was read.
        shadowOf(Looper.getMainLooper()).idle()

        val controller = BannerSplitBidController(adService)
        controller.onRender = { requestId, descriptor ->
            println("onRender: $requestId ${descriptor.adSize} ${descriptor.result.markup}")
        }
        // runOnMain idles the looper once and fails if the block is still suspended, so bid, load
        // and awaitReports must all finish inside that pass.
        runOnMain {
            val bid = controller.bid(AdService.LoadParams(AdSize.BANNER_320x50))
            println("bid: $bid")
            if (bid is BidResult.Success) controller.load(bid)
            controller.awaitReports()
        }

        val webView = WebView(app)
        BannerMraidJsInterface(webView)
        // The shadow returns the object that the base class's init registered under
        // JS_INTERFACE_NAME.
        val bridge = shadowOf(webView).getJavascriptInterface(BaseMraidJsInterface.JS_INTERFACE_NAME) as BaseMraidJsInterface
        println("placement type: ${bridge.getPlacementType()}")
    }
}
