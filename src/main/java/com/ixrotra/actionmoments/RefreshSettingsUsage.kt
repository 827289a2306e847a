package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.media.GeneratedClipSummary
import com.ixrotra.actionmoments.media.loadGeneratedClipSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.refreshSettingsUsage(generatedClipSummary: MutableState<GeneratedClipSummary>) {
    // Loading the summary touches storage, so it runs on the IO dispatcher; the state is written
    // after returning.
    val summary = withContext(Dispatchers.IO) {
        loadGeneratedClipSummary(this@refreshSettingsUsage)
    }
    generatedClipSummary.value = summary
}
