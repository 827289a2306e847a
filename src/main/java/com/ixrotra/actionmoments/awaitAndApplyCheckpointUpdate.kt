/*
 * Suspends for the fixed delay, clears the transition flag whether or not the request is still
 * current, then drains the single queued partial UI update.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.processing.AnalysisPartialUiUpdate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * checkpoint 快照过渡：
 * 1) 等待 1400ms 后结束过渡状态；
 * 2) 取出暂存的 UI 更新并清空；
 * 3) 请求仍有效时一次提交。
 */
internal suspend fun awaitAndApplyCheckpointUpdate(
    pendingCheckpointUiUpdate: Ref.ObjectRef<AnalysisPartialUiUpdate?>,
    checkpointSnapshotTransitionActive: MutableState<Boolean>,
    isActiveRequest: () -> Boolean,
    applyAnalysisUiUpdateNow: (AnalysisPartialUiUpdate) -> Unit
) {
    delay(1_400L)
    setCheckpointSnapshotTransitionActive(checkpointSnapshotTransitionActive, false)
    val queued = pendingCheckpointUiUpdate.element
    if (queued != null) {
        pendingCheckpointUiUpdate.element = null
        // The slot was emptied just above, so when the request is stale the update is discarded
        // rather than left queued for a later call.
        if (isActiveRequest()) {
            applyAnalysisUiUpdateNow(queued)
        }
    }
}
