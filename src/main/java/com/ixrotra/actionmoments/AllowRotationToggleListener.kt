/*
 * Handles the rotation toggle by updating the Compose state through MainActivity first, then
 * saving the value under allow_layout_follow_device_rotation with an asynchronous apply.
 */
package com.ixrotra.actionmoments

internal class AllowRotationToggleListener(
    private val prefs: android.content.SharedPreferences,
    private val allowLayoutFollowDeviceRotation: androidx.compose.runtime.MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
    MainActivity.setAllowLayoutFollowDeviceRotation(allowLayoutFollowDeviceRotation, enabled)
    prefs.edit()
        .putBoolean("allow_layout_follow_device_rotation", enabled)
        .apply()
    }
}
