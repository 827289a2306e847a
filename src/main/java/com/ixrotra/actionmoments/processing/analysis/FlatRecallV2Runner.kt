/*
 * Gives the shared V2 recall runner the flat route. Every injected engine, config, bias and
 * checkpoint function is passed through unchanged, so all recall, streaming and checkpoint
 * behaviour comes from BaseRecallV2Runner.
 */
package com.ixrotra.actionmoments.processing.analysis

import android.net.Uri

import com.ixrotra.actionmoments.feedback.LocalParamBias
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.RecallContinuationCheckpoint

/**
 * The class adds no members. It passes RECALL_V2_FLAT up as the base's final route property, while
 * the route names in partial diagnostics still come from each plan's own route.
 */
internal class FlatRecallV2Runner(
    buildRecallEngine: (ClipRecallEngine.RecallConfig) -> ClipRecallEngine,
    resolveRecallConfig: (AnalysisPlan) -> ClipRecallEngine.RecallConfig,
    applyBias: (ClipRecallEngine, LocalParamBias) -> ClipRecallEngine,
    fastCheckpointKey: (Uri, AnalysisPlan) -> String,
    loadCheckpoint: (String) -> RecallContinuationCheckpoint?,
    saveCheckpoint: (String, RecallContinuationCheckpoint) -> Unit,
    estimateCheckpointProgress: (RecallContinuationCheckpoint, ClipRecallEngine.RecallConfig) -> Float
) : BaseRecallV2Runner(
    route = AnalysisRoute.RECALL_V2_FLAT,
    buildRecallEngine = buildRecallEngine,
    resolveRecallConfig = resolveRecallConfig,
    applyBias = applyBias,
    fastCheckpointKey = fastCheckpointKey,
    loadCheckpoint = loadCheckpoint,
    saveCheckpoint = saveCheckpoint,
    estimateCheckpointProgress = estimateCheckpointProgress
)
