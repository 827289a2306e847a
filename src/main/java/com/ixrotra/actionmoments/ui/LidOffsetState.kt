/*
 * Each call creates a new lid offset state starting at 0f, the open position.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

internal object LidOffsetState : () -> MutableFloatState {
    override fun invoke(): MutableFloatState = mutableFloatStateOf(0f)

}
