/*
 * Exposes the video duration state, in milliseconds, as a function read through MainActivity on
 * every call.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState

class VideoDurationProvider(
    private val videoDurationMsState: MutableLongState,
) : () -> Long {
    override fun invoke(): Long {
        return MainActivity.appScreenVideoDurationMs(videoDurationMsState)
    }
}
