/*
 * Logs a warning with the count of near-miss clips dropped because their IDs also appear in the
 * primary list.
 */
package com.ixrotra.actionmoments

import android.util.Log

internal object ClipOverlapLogger : (Int) -> Unit {
    override fun invoke(overlapCount: Int) {
        Log.w(
            "ActionMoments",
            "Filtered $overlapCount near-miss clips due to ID overlap with primary list"
        )
    }
}
