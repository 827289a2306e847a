/*
 * Boolean callback over the near-miss expanded flag, forwarding each value with the state to
 * setNearMissExpanded.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState

/** 更新近期命中的展开状态。 */
internal class CachedResultNearMissExpandedSetter(
    private val nearMissExpanded: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = setNearMissExpanded(nearMissExpanded, it)
}
