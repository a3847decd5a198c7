package com.solrivia.mobile.ads

/** The SDK's side of the ad server. */
interface AdService {
    class LoadParams(
        val adSize: AdSize? = null,
    )

    sealed class Result {
        data class Success(
            val requestId: String,
            val price: Double,
            val markup: String,
        ) : Result()

        data class Failure(
            val error: String,
        ) : Result()
    }

    suspend fun requestBid(loadParams: LoadParams): Result

    /** True when the server recorded the display of the bid. */
    suspend fun setDisplayedBid(requestId: String): Boolean

    suspend fun sendLog(event: String, message: String?, exceptionCode: Int?, timeMs: Long, detail: String?)
}
