/*
 * Each call creates a new Compose state holder for the diagnostics upload summary, starting at
 * null.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DiagnosticsUploadSummaryState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>(null)
    }
}
