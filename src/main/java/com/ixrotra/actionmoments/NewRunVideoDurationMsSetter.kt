/*
 * Long callback over a MutableLongState; invoke hands each duration to setVideoDurationMs.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableLongState

/** 更新视频时长。 */
internal class NewRunVideoDurationMsSetter(
    private val videoDurationMs: MutableLongState
) : (Long) -> Unit {
    override fun invoke(it: Long) = setVideoDurationMs(videoDurationMs, it)
}
