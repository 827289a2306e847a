/*
 * Reads the saved square-layout flag once into Compose state, defaulting to false.
 */
package com.ixrotra.actionmoments

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun createForceSquareLayoutState(prefs: SharedPreferences): MutableState<Boolean> {
    return mutableStateOf(prefs.getBoolean("force_square_layout", false))
}
