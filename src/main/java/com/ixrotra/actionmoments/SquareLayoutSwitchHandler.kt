/*
 * Applies the forced square layout switch. The Compose state is set for an immediate redraw, and
 * then the flag is saved under force_square_layout using an asynchronous apply().
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class SquareLayoutSwitchHandler(
    private val prefs: android.content.SharedPreferences,
    private val forceSquareLayout: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
                            forceSquareLayout.value = enabled
                            prefs.edit()
                                .putBoolean("force_square_layout", enabled)
                                .apply()
                        }
}
