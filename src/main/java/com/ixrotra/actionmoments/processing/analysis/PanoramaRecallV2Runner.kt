/*
 * Sets up the panorama variant of the recall V2 runner by fixing its route to the panorama route
 * and handing every caller-supplied function straight to BaseRecallV2Runner. These functions build
 * and configure the recall engine, apply local parameter bias, and key, load, save and estimate
 * the progress of continuation checkpoints. The class adds no behaviour of its own.
 */
package com.ixrotra.actionmoments.processing.analysis

import android.net.Uri
import com.ixrotra.actionmoments.feedback.LocalParamBias
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.RecallContinuationCheckpoint

internal class PanoramaRecallV2Runner(
    buildRecallEngine: (ClipRecallEngine.RecallConfig) -> ClipRecallEngine,
    resolveRecallConfig: (AnalysisPlan) -> ClipRecallEngine.RecallConfig,
    applyBias: (ClipRecallEngine, LocalParamBias) -> ClipRecallEngine,
    fastCheckpointKey: (Uri, AnalysisPlan) -> String,
    loadCheckpoint: (String) -> RecallContinuationCheckpoint?,
    saveCheckpoint: (String, RecallContinuationCheckpoint) -> Unit,
    estimateCheckpointProgress: (RecallContinuationCheckpoint, ClipRecallEngine.RecallConfig) -> Float,
) : BaseRecallV2Runner(
    route = AnalysisRoute.RECALL_V2_PANORAMA,
    buildRecallEngine = buildRecallEngine,
    resolveRecallConfig = resolveRecallConfig,
    applyBias = applyBias,
    fastCheckpointKey = fastCheckpointKey,
    loadCheckpoint = loadCheckpoint,
    saveCheckpoint = saveCheckpoint,
    estimateCheckpointProgress = estimateCheckpointProgress,
)
