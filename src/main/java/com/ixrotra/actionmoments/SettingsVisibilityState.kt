/*
 * Singleton factory that returns a new Compose MutableState<Boolean>, starting false, on every
 * call.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object SettingsVisibilityState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
