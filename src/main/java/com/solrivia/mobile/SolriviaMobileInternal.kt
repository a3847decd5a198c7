package com.solrivia.mobile

import com.solrivia.mobile.ads.AdService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The SDK's running instance; making one makes it [instance]. */
class SolriviaMobileInternal(
    private val adService: AdService,
) {
    private val reportScope = CoroutineScope(solriviaMain + SupervisorJob())

    init {
        instance = this
    }

    /** Sends a session event to the ad server, stamped with the time of the call. */
    fun logSessionEvent(eventCode: String, message: String?, log: String?, exceptionCode: Int?) {
        val now = solriviaNowMs()
        reportScope.launch {
            adService.sendLog(eventCode, message, exceptionCode, now, log)
        }
    }

    companion object {
        @Volatile
        var instance: SolriviaMobileInternal? = null
            private set
    }
}
