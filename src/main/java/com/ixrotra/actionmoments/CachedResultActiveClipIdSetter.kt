/*
 * Wraps a nullable clip-id state as a String? callback; each call, null included, goes to
 * setActiveClipId.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/**
 * 更新地图当前片段。
 */
internal class CachedResultActiveClipIdSetter(
    private val activeClipId: MutableState<String?>
) : (String?) -> Unit {
    override fun invoke(it: String?) = setActiveClipId(activeClipId, it)
}
