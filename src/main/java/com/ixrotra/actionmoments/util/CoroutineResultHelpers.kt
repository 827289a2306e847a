/*
 * Wraps a suspend block's outcome in a Result, rethrowing cancellation so it propagates rather
 * than becoming a failure.
 */
package com.ixrotra.actionmoments.util

import java.util.concurrent.CancellationException

suspend inline fun <T> runSuspendCatchingPreservingCancellation(
    crossinline block: suspend () -> T
): Result<T> {
    return try {
        Result.success(block())
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }
}
