/*
 * Applies the layout-follows-rotation switch. The Compose state changes first, so the UI redraws
 * at once, and then the value is saved under allow_layout_follow_device_rotation.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

internal class AllowRotationSwitchHandler(
    private val prefs: android.content.SharedPreferences,
    private val allowLayoutFollowDeviceRotation: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
                            allowLayoutFollowDeviceRotation.value = enabled
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background.
                            prefs.edit()
                                .putBoolean("allow_layout_follow_device_rotation", enabled)
                                .apply()
                        }
}
