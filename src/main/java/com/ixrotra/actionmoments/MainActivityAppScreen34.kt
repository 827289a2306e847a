/*
 * Wraps one AppScreen call as a (Composer, Int) lambda that holds the activity, the launch request
 * and the flags.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class MainActivityAppScreen34(
    private val activity: MainActivity,
    private val launchRequest: MainActivity.LaunchAnalysisRequest?,
    private val changed: Int,
) : (Composer, Int) -> Unit {
    // Recomposition entry point: re-runs AppScreen with the original changed flags.
    override fun invoke(composer: Composer, force: Int) {
            // The Int argument is not read. The lowest bit of changed is set first, so 0b0110
            // becomes 0b0111, and then updateChangedFlags adjusts the result.
            activity.AppScreen(launchRequest = launchRequest, composer = composer, changed = updateChangedFlags(changed or 0b0001))
        }
}
