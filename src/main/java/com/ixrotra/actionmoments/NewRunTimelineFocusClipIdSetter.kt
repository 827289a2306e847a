/*
 * Forwards each focus clip id, null included, with the held state to setTimelineFocusClipId.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/** 更新时间轴焦点片段。 */
internal class NewRunTimelineFocusClipIdSetter(
    private val timelineFocusClipId: MutableState<String?>
) : (String?) -> Unit {
    override fun invoke(it: String?) = setTimelineFocusClipId(timelineFocusClipId, it)
}
