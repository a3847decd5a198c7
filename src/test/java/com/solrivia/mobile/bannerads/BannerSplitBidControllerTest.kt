/*
 * Exercises the banner split-bid controller over an in-memory ad service. Bids run through
 * runOnMain, loads publish through onRender or onFailed, and awaitReports waits for display
 * tracking. The service's setDisplayedBid returns true only once per bid id. Calling it first
 * therefore makes the controller's later tracking get false, which is expected to be logged.
 */
package com.solrivia.mobile.bannerads

import android.os.Looper
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.solriviaMain
import com.solrivia.stubs.StubAdService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs [block] on solriviaMain, idling Robolectric's paused main looper. */
fun <T> runOnMain(block: suspend () -> T): T {
    // On a paused main looper, async only queues the block; idle() runs it and whatever it
    // schedules on the looper.
    val result = CoroutineScope(solriviaMain).async { block() }
    shadowOf(Looper.getMainLooper()).idle()
    // A block still suspended after idle waits on something the looper never ran; failing here
    // avoids runBlocking hanging on await.
    check(result.isCompleted) { "still waiting after the main looper went idle" }
    return runBlocking { result.await() }
}

@RunWith(RobolectricTestRunner::class)
class BannerSplitBidControllerTest {
    private val adService = StubAdService()
    private val controller = BannerSplitBidController(adService)
    private val rendered = mutableListOf<Pair<String, BannerSplitBidController.ShowDescriptor>>()
    private val failures = mutableListOf<String>()

    init {
        controller.onRender = { requestId, descriptor -> rendered += requestId to descriptor }
        controller.onFailed = { failures += it }
    }

    private fun bid(adSize: AdSize?) = runOnMain { controller.bid(AdService.LoadParams(adSize)) }

    @Test
    fun bidThenLoadRendersOnceAndTracksDisplay() {
        val sized = bid(AdSize(300, 250)) as BidResult.Success
        val unsized = bid(null) as BidResult.Success
        // Width 0 makes the ad service refuse, so the bid is a Failure.
        assertTrue(bid(AdSize(0, 50)) is BidResult.Failure)

        controller.load(sized)
        controller.load(unsized)
        runOnMain { controller.awaitReports() }
        assertEquals(listOf(sized.requestId, unsized.requestId), rendered.map { it.first })
        // The null-size bid is expected to render at 320x50, the size the ad service bid for when
        // none is given.
        assertEquals(listOf(AdSize(300, 250), AdSize.BANNER_320x50), rendered.map { it.second.adSize })
        // False because the controller's display tracking already removed this id from the
        // service's set.
        assertFalse("display already recorded", runBlocking { adService.setDisplayedBid(sized.requestId) })
        assertTrue(adService.logLines.isEmpty())

        // A second load of the same bid is expected to find nothing kept, so onFailed gets a
        // message naming the id.
        controller.load(sized)
        assertTrue(sized.requestId in failures.single())
        controller.destroy()
        controller.load(sized)
        // After destroy, load is expected to do nothing: still two renders and one failure.
        assertEquals(listOf(2, 1), listOf(rendered.size, failures.size))
        assertNull(bid(null))
    }

    @Test
    fun refusedDisplayIsLoggedByAwaitReports() {
        val bid = bid(AdSize(300, 250)) as BidResult.Success
        // Marking the bid displayed now makes the controller's own later call return false.
        runBlocking { adService.setDisplayedBid(bid.requestId) }

        controller.load(bid)
        runOnMain { controller.awaitReports() }

        // That refusal is expected as a single bidding-load log line.
        assertTrue("bidding-load" in adService.logLines.single())
    }

    @Test
    fun throwsBecomeFailures() {
        var result: BidResult? = null
        // error() throws IllegalStateException("no fill"); its toString is expected to carry "no
        // fill" into the Failure.
        controller.bid({ result = it }) { error("no fill") }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("no fill" in (result as BidResult.Failure).error)

        assertEquals("fallback", runOnMain { controller.renderGuard({ "fallback" }) { error("render broke") } })
    }
}
