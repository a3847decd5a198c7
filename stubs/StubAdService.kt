// Stand-in for the ad server, which can't be had here: bids, displays and log lines, in memory.
package com.solrivia.stubs

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StubAdService : AdService {
    private val undisplayedBids = ConcurrentHashMap.newKeySet<String>()

    val logLines = CopyOnWriteArrayList<String>()

    /** Bids for the size asked for, 320x50 when none is given, priced 1.0 per 10,000 pixels. */
    override suspend fun requestBid(loadParams: AdService.LoadParams): AdService.Result {
        val size = loadParams.adSize ?: AdSize.BANNER_320x50
        if (size.width <= 0 || size.height <= 0) {
            return AdService.Result.Failure("No ad for size ${size.width}x${size.height}")
        }
        val requestId = UUID.randomUUID().toString()
        undisplayedBids.add(requestId)
        return AdService.Result.Success(
            requestId = requestId,
            price = size.width * size.height / 10_000.0,
            markup = "<div style=\"width:${size.width}px;height:${size.height}px\">Ad</div>",
        )
    }

    /** True once for a bid that this server gave, false otherwise. */
    override suspend fun setDisplayedBid(requestId: String): Boolean = undisplayedBids.remove(requestId)

    override suspend fun sendLog(event: String, message: String?, exceptionCode: Int?, timeMs: Long, detail: String?) {
        val line = "$timeMs $event message=$message exceptionCode=$exceptionCode detail=$detail"
        logLines.add(line)
        println("[ad server stand-in] $line")
    }
}
