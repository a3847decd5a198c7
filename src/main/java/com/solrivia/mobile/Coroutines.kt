package com.solrivia.mobile

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withTimeoutOrNull

/** The main-thread dispatcher that the SDK's scopes run on. */
val solriviaMain: CoroutineDispatcher get() = Dispatchers.Main

/** Wall-clock time in milliseconds. */
fun solriviaNowMs(): Long = System.currentTimeMillis()

/** Waits for the running children of [scope], and those they start, for at most [timeoutMs]. */
suspend fun drainReports(scope: CoroutineScope, timeoutMs: Long) {
    val job = scope.coroutineContext.job
    withTimeoutOrNull(timeoutMs) {
        var running = job.children.toList()
        while (running.isNotEmpty()) {
            running.joinAll()
            running = job.children.toList()
        }
    }
}
