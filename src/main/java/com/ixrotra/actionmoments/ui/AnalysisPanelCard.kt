/*
 * Builds the analysis card entirely from parameters and holds no state of its own. It derives a
 * header state from the stage and counts, picks a button state from the stage and the video
 * selection, then lays out the card. User actions leave only through onDepthChange,
 * onStartOrCancelAnalysis and the optional onOpenDiagnostics, so the caller owns all analysis
 * state. Ranges and buckets are passed through unchanged to the unified strip.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.AmButton
import com.ixrotra.actionmoments.ui.components.AmButtonVariant
import com.ixrotra.actionmoments.ui.components.AmCard

/**
 * The analysis panel: stage and progress, the four header metrics, the progress strip, the source
 * video lines, the Fast / Fast+ depth options and the analyze / stop / done button.
 */
@Composable
internal fun AnalysisPanelCard(
    sourceVideoStatus: List<SourceVideoInfoItem>,
    analysisStage: AnalysisStage,
    analysisSubstage: AnalysisSubstage?,
    analysisErrorMessage: String?,
    analysisDurationMs: Long,
    analysisCheckedRatio: Float?,
    analysisCheckedTimeMs: Long?,
    analysisCandidateCount: Int,
    analysisSelectedCount: Int,
    skippedCandidateCount: Int,
    totalMs: Long,
    activeRange: Pair<Long, Long>?,
    selectedRanges: List<Pair<Long, Long>>,
    buckets: List<Pair<Float, Float>>,
    samplingDensityBuckets: List<Float>,
    showNearMissLayer: Boolean,
    nearMissBuckets: List<Pair<Float, Float>>,
    selectedBuckets: List<Pair<Float, Float>>,
    sampleCountTotal: Int,
    hasSelectedVideo: Boolean,
    analysisDepth: AnalysisDepth,
    fastDepthEnabled: Boolean,
    onDepthChange: (AnalysisDepth) -> Unit,
    onStartOrCancelAnalysis: () -> Unit,
    onOpenDiagnostics: (() -> Unit)?,
    cacheDownloadFraction: Float?,
    backgroundDownloadActive: Boolean
) {
    // The stage labels and metric texts come from buildAnalysisPanelHeaderState, which needs a
    // Context for strings and is fed the sample total and the generated, retained and skipped
    // counts.
    val header = buildAnalysisPanelHeaderState(
        context = LocalContext.current,
        analysisStage = analysisStage,
        analysisSubstage = analysisSubstage,
        analysisDurationMs = analysisDurationMs,
        checkedRatio = analysisCheckedRatio,
        checkedTimeMs = analysisCheckedTimeMs,
        totalSampledCount = sampleCountTotal,
        generatedCandidateCount = analysisCandidateCount,
        retainedCandidateCount = analysisSelectedCount,
        skippedCandidateCount = skippedCandidateCount,
        backgroundDownloadActive = backgroundDownloadActive
    )
    // Caching, loading, initializing and analyzing count as running, and every other stage falls
    // through to the cases below.
    val running = analysisStage in RunningStages
    // A running analysis can always be stopped; a finished one offers a fresh run only through a
    // new video or depth, so its button reads done and stays disabled.
    val action = when {
        // Order matters here: running is checked before COMPLETED and before selection, so a
        // running analysis always gets an enabled stop button, even with no video selected.
        running -> AnalysisActionButtonState(R.string.analysis_action_stop, true, AnalysisActionButtonTone.RUNNING)
        analysisStage == AnalysisStage.COMPLETED ->
            AnalysisActionButtonState(R.string.analysis_action_done, false, AnalysisActionButtonTone.DISABLED)
        // The button is ready only when a video is selected. Without one, the analyze label stays
        // but the button is disabled.
        hasSelectedVideo -> AnalysisActionButtonState(R.string.analysis_action_analyze, true, AnalysisActionButtonTone.READY)
        else -> AnalysisActionButtonState(R.string.analysis_action_analyze, false, AnalysisActionButtonTone.DISABLED)
    }
    AmCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The diagnostics link appears only when onOpenDiagnostics is non-null, and let turns
            // that callback into the trailing composable.
            SectionLabel(
                title = header.stageLabel,
                subTitle = header.stageProgressLabel,
                trailing = onOpenDiagnostics?.let { open ->
                    {
                        Text(
                            text = stringResource(R.string.analysis_action_view_diagnostics),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = AccentBlue,
                            modifier = Modifier.clickable(onClick = open)
                        )
                    }
                }
            )
            // Each metric gets equal weight, both the value and the label are limited to one line,
            // and long labels end in an ellipsis.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                header.metrics.forEach { metric ->
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(metric.value, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = TextPrimary, maxLines = 1)
                        Text(
                            metric.label,
                            fontSize = 10.sp,
                            color = TextSecond,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // totalMs, not analysisDurationMs, is passed as the strip's duration. The near-miss
            // segments always go in along with their own visibility flag.
            AnalysisUnifiedStrip(
                analysisStage = analysisStage,
                durationMs = totalMs,
                activeRange = activeRange,
                clipRanges = selectedRanges,
                scanSegments = buckets,
                samplingDensityBins = samplingDensityBuckets,
                nearMissSegments = nearMissBuckets,
                showNearMissSegments = showNearMissLayer,
                selectedSegments = selectedBuckets,
                cacheProgress = cacheDownloadFraction
            )
            // An error message is shown in red under the strip whenever one is given, whatever the
            // stage.
            if (analysisErrorMessage != null) {
                Text(analysisErrorMessage, fontSize = 12.sp, color = Color(0xFFA63A2C))
            }
            // Each source item produces one label and value line, with a long value cut to a
            // single line.
            sourceVideoStatus.forEach { item ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(item.label, fontSize = 11.sp, color = TextSecond)
                    Text(item.value, fontSize = 11.sp, color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Depth taps stay open while an analysis runs: onDepthChange queues Fast+ after a
                // running Fast pass, or ignores the tap.
                val visibleDepth = analysisDepth.userVisibleDepth()
                // The caller can disable Fast through fastDepthEnabled, while Fast+ is always
                // enabled. The highlight follows userVisibleDepth(), not the raw analysisDepth.
                UnifiedControlButton(
                    label = stringResource(R.string.analysis_depth_fast),
                    active = visibleDepth == AnalysisDepth.FAST,
                    enabled = fastDepthEnabled,
                    modifier = Modifier.weight(1f),
                    onClick = { onDepthChange(AnalysisDepth.FAST) }
                )
                UnifiedControlButton(
                    label = stringResource(R.string.analysis_depth_fast_plus),
                    active = visibleDepth == AnalysisDepth.FAST_PLUS,
                    enabled = true,
                    modifier = Modifier.weight(1f),
                    onClick = { onDepthChange(AnalysisDepth.FAST_PLUS) }
                )
                // This button is slightly wider than each depth button. The danger style marks the
                // stop action, and the one callback starts or stops depending on the caller's
                // state.
                AmButton(
                    label = stringResource(action.labelRes),
                    onClick = onStartOrCancelAnalysis,
                    modifier = Modifier.weight(1.2f),
                    variant = if (action.tone == AnalysisActionButtonTone.RUNNING) AmButtonVariant.Danger else AmButtonVariant.Primary,
                    enabled = action.enabled
                )
            }
        }
    }
}

/**
 * These are the stages in which the panel treats an analysis as in progress and shows the stop
 * action.
 */
private val RunningStages = setOf(
    AnalysisStage.CACHING,
    AnalysisStage.LOADING_VIDEO,
    AnalysisStage.INITIALIZING,
    AnalysisStage.ANALYZING
)
