/*
 * Exposes the analysis source video state as a function returning a nullable Uri, read through
 * MainActivity on every call.
 */
package com.ixrotra.actionmoments

import android.net.Uri

import androidx.compose.runtime.MutableState

class ActiveRequestSourceProvider(
    private val analysisSourceVideoState: MutableState<Uri?>,
) : () -> Uri? {
    override fun invoke(): Uri? {
        return MainActivity.appScreenAnalysisSourceVideo(analysisSourceVideoState)
    }
}
