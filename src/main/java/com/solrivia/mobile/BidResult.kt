/*
 * Bid outcome for callers: a priced request id, or an error message.
 */
package com.solrivia.mobile

sealed class BidResult {
    data class Success(
        val requestId: String,
        val price: Double,
    ) : BidResult()

    data class Failure(
        val error: String,
    ) : BidResult()
}
