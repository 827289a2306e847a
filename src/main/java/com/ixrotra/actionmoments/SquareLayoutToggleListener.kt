/*
 * Applies the square layout switch to the Compose state through MainActivity, then saves it under
 * force_square_layout with an asynchronous apply.
 */
package com.ixrotra.actionmoments

internal class SquareLayoutToggleListener(
    private val prefs: android.content.SharedPreferences,
    private val forceSquareLayout: androidx.compose.runtime.MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
    MainActivity.setForceSquareLayout(forceSquareLayout, enabled)
    prefs.edit().putBoolean("force_square_layout", enabled).apply()
    }
}
