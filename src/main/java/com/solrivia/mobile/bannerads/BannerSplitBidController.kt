package com.solrivia.mobile.bannerads

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.solriviaMain
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.drainReports
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Bridges the shared [SplitBidFlow] engine to [AdService] for simple Banner
 * split bidding.
 *
 * Display tracking is reported through setDisplayedBid; failures and renders are
 * forwarded to [onFailed] and [onRender].
 */
internal class BannerSplitBidController(
    private val adService: AdService,
    private val scope: CoroutineScope,
    private val reportScope: CoroutineScope,
) {
    /**
     * Bidding and reporting get separate SupervisorJob scopes, so a failed child in one does not
     * cancel its siblings or the other scope. crashHandler prints uncaught exceptions from either
     * scope.
     */
    constructor(adService: AdService) : this(
        adService = adService,
        scope = CoroutineScope(
            solriviaMain +
                CoroutineName("SolriviaBannerSplitBid") +
                SupervisorJob() +
                crashHandler,
        ),
        reportScope = CoroutineScope(
            solriviaMain +
                CoroutineName("SolriviaBannerSplitBidReports") +
                SupervisorJob() +
                crashHandler,
        ),
    )

    /**
     * The lambdas read onFailed and onRender when they are invoked, so handlers set after
     * construction still apply. While a handler is null, its events are dropped.
     */
    private val flow = SplitBidFlow<ShowDescriptor>(
        scope = scope,
        adService = adService,
        trackDisplay = ::routeDisplayTracking,
        reportScope = reportScope,
        isDestroyed = { isDestroyed },
        onPublishFailed = { error -> onFailed?.invoke(error) },
        onPublish = { requestId, descriptor -> onRender?.invoke(requestId, descriptor) },
    )

    /**
     * Volatile, so the flow's isDestroyed lambda sees the write made by destroy even when read on
     * another thread.
     */
    @Volatile
    private var isDestroyed = false

    /**
     * Invoked with the error when the split-bid flow reports a failure.
     */
    var onFailed: ((String) -> Unit)? = null

    /**
     * Invoked with the request id and descriptor when the flow publishes a render.
     */
    var onRender: ((String, ShowDescriptor) -> Unit)? = null

    /**
     * Render context supplied to the simple Banner completion path.
     */
    class ShowDescriptor internal constructor(
        val adSize: AdSize,
        val result: AdService.Result.Success,
    )

    internal fun bid(
        callback: (BidResult) -> Unit,
        doBid: suspend () -> BidResult,
    ) {
        flow.bid(callback, doBid)
    }

    /**
     * Runs a bid request and wraps a successful result in a [ShowDescriptor],
     * falling back to a 320x50 banner size when none is given.
     */
    suspend fun bid(loadParams: AdService.LoadParams): BidResult? {
        return flow.bid(loadParams, presentation = { result ->
            ShowDescriptor(loadParams.adSize ?: AdSize.BANNER_320x50, result)
        })
    }

    /**
     * Loads a successful bid through the split-bid flow.
     */
    fun load(bidResult: BidResult.Success) {
        flow.load(bidResult)
    }

    /**
     * Marks the controller destroyed and clears the flow.
     */
    fun destroy() {
        // Repeated calls return early, so flow.clear runs at most once.
        if (isDestroyed) return
        isDestroyed = true
        flow.clear()
    }

    /**
     * Waits up to [REPORT_DRAIN_MS] for reports pending on the report scope.
     */
    suspend fun awaitReports() {
        drainReports(reportScope, REPORT_DRAIN_MS)
    }

    internal suspend fun routeDisplayTracking(requestId: String) {
        // A false result is only logged. Display tracking is not retried and no failure is raised.
        if (!adService.setDisplayedBid(requestId)) {
            flowLog("bidding-load", "setDisplayedBid evaluate failed")
        }
    }

    private fun flowLog(event: String, detail: String? = null) {
        // The timestamp is taken before launching, so the log records when the event happened, not
        // when the report coroutine runs.
        val now = solriviaNowMs()
        reportScope.launch {
            adService.sendLog(event, null, null, now, detail)
        }
    }

    internal suspend fun <T> renderGuard(
        onFailure: suspend (Throwable) -> T?,
        block: suspend () -> T?,
    ): T? {
        return flow.renderGuard(onFailure, block)
    }

    private companion object {
        private const val REPORT_DRAIN_MS = 2000L

        private val crashHandler = CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        }
    }
}
