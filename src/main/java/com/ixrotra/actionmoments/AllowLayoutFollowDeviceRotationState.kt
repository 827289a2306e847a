/*
 * Builds a fresh Compose state for the layout-follows-rotation setting on each call, read from
 * preferences and defaulting to BuildConfig.DEBUG when unset.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class AllowLayoutFollowDeviceRotationState(
    private val prefs: SharedPreferences
) : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        // Each invoke returns a new, independent state, so later preference changes don't reach
        // states created earlier.
        return mutableStateOf(
            prefs.getBoolean("allow_layout_follow_device_rotation", BuildConfig.DEBUG)
        )
    }
}
