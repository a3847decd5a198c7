package com.solrivia.mobile

import com.solrivia.mobile.ads.AdService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Split bidding shared by ad formats: a bid's presentation is kept under its request id until
 * load publishes it once; [trackDisplay] then tracks its display on [reportScope].
 */
class SplitBidFlow<T : Any>(
    private val scope: CoroutineScope,
    private val adService: AdService,
    private val trackDisplay: suspend (String) -> Unit,
    private val reportScope: CoroutineScope,
    private val isDestroyed: () -> Boolean,
    private val onPublishFailed: (String) -> Unit,
    private val onPublish: (String, T) -> Unit,
) {
    private val keptBids = ConcurrentHashMap<String, T>()

    /** Runs [doBid] on the scope and hands [callback] its result; a throw becomes a failure. */
    fun bid(callback: (BidResult) -> Unit, doBid: suspend () -> BidResult) {
        scope.launch {
            // doBid returns no null, so neither does renderGuard.
            callback(renderGuard({ BidResult.Failure(it.toString()) }, doBid)!!)
        }
    }

    /** Requests a bid and keeps [presentation] of a successful one; null once destroyed. */
    suspend fun bid(
        loadParams: AdService.LoadParams,
        presentation: (AdService.Result.Success) -> T,
    ): BidResult? {
        if (isDestroyed()) return null
        return when (val result = adService.requestBid(loadParams)) {
            is AdService.Result.Success -> {
                keptBids[result.requestId] = presentation(result)
                BidResult.Success(result.requestId, result.price)
            }
            is AdService.Result.Failure -> BidResult.Failure(result.error)
        }
    }

    fun load(bidResult: BidResult.Success) {
        if (isDestroyed()) return
        val requestId = bidResult.requestId
        val presentation = keptBids.remove(requestId)
        if (presentation == null) {
            onPublishFailed("No bid kept for request $requestId")
            return
        }
        onPublish(requestId, presentation)
        reportScope.launch { trackDisplay(requestId) }
    }

    fun clear() {
        keptBids.clear()
    }

    /** Returns [block]'s value, or [onFailure]'s when it throws. */
    suspend fun <R> renderGuard(
        onFailure: suspend (Throwable) -> R?,
        block: suspend () -> R?,
    ): R? {
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            onFailure(e)
        }
    }
}
