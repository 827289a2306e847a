/*
 * Turns the raw analysis progress values into the localized labels for the analysis panel header,
 * and draws the row of template chips. buildAnalysisPanelHeaderState maps the stage, the durations
 * and the counts to text, using two private formatters. It returns a stage label, an optional
 * percentage and four metrics. The two template resource mappers supply the chip labels to
 * TemplateSelectorRow. That row lays out one equal-width chip per listed template and reports taps
 * through onSelect. The caller keeps the selected template and passes it back in.
 */
package com.ixrotra.actionmoments.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.ui.components.KeyCapPalette
import com.ixrotra.actionmoments.ui.components.KeyCapSurface
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The metrics always come in the same order: duration, checked, then two outcome metrics whose
 * labels depend on whether the stage is COMPLETED.
 */
internal fun buildAnalysisPanelHeaderState(
    context: Context,
    analysisStage: AnalysisStage,
    analysisSubstage: AnalysisSubstage? = null,
    analysisDurationMs: Long,
    checkedRatio: Float?,
    checkedTimeMs: Long?,
    totalSampledCount: Int,
    generatedCandidateCount: Int,
    retainedCandidateCount: Int,
    skippedCandidateCount: Int,
    backgroundDownloadActive: Boolean = false
): AnalysisPanelHeaderState {
    val stageLabel = when (analysisStage) {
        AnalysisStage.IDLE -> context.getString(R.string.analysis_stage_idle)
        // CACHING and LOADING_VIDEO share one label, so the user sees no difference between them.
        AnalysisStage.CACHING,
        AnalysisStage.LOADING_VIDEO -> context.getString(R.string.analysis_stage_loading_video)
        AnalysisStage.INITIALIZING -> context.getString(R.string.analysis_stage_initializing)
        // The substage is read only while ANALYZING. A null substage, or any other substage, falls
        // back to the generic analyzing label.
        AnalysisStage.ANALYZING -> when (analysisSubstage) {
            AnalysisSubstage.AUDIO_SCANNING -> context.getString(R.string.analysis_stage_analyzing_audio)
            AnalysisSubstage.FINALIZING_CANDIDATES -> context.getString(R.string.analysis_stage_analyzing_finalizing)
            else -> context.getString(R.string.analysis_stage_analyzing)
        }
        // backgroundDownloadActive changes only the COMPLETED label and is ignored in every other
        // stage.
        AnalysisStage.COMPLETED -> if (backgroundDownloadActive) {
            context.getString(R.string.analysis_stage_completed_caching)
        } else {
            context.getString(R.string.analysis_stage_completed)
        }
        AnalysisStage.ABORTED -> context.getString(R.string.analysis_stage_aborted)
    }
    // The placeholder appears only when the stage is idle and no time has elapsed. An idle panel
    // with a positive duration still shows the formatted time.
    val duration = if (
        analysisStage == AnalysisStage.IDLE && analysisDurationMs <= 0L
    ) {
        "--"
    } else {
        formatPanelDuration(analysisDurationMs)
    }
    // The ratio is clamped to 0..1 and then hidden once the stage is COMPLETED or when it is null.
    // For example, 0.456 gives 45.6 and rounds to "46%", while 1.3 clamps to "100%".
    val progressLabel = checkedRatio
        ?.coerceIn(0f, 1f)
        ?.takeIf { analysisStage != AnalysisStage.COMPLETED }
        ?.let { "${(it * 100).roundToInt()}%" }
    // The branch order matters here. A positive sample count wins in every stage. With zero
    // samples, an idle panel shows "--" and a completed one shows the zero label. The in-progress
    // label appears only when some time has been checked but nothing has been counted yet.
    val sampledLabel = when {
        totalSampledCount > 0 -> context.getString(R.string.analysis_sampled_count, totalSampledCount)
        analysisStage == AnalysisStage.IDLE -> "--"
        analysisStage == AnalysisStage.COMPLETED -> context.getString(R.string.analysis_sampled_zero)
        checkedTimeMs != null && checkedTimeMs > 0L -> context.getString(R.string.analysis_sampled_in_progress)
        else -> "--"
    }
    // The retained count appears in both branches, as the final figure after completion and as the
    // estimate while analysis is still running.
    val outcomeMetrics = if (analysisStage == AnalysisStage.COMPLETED) {
        listOf(
            AnalysisHeaderMetric(
                label = context.getString(R.string.analysis_metric_skipped),
                value = formatClipCount(context, skippedCandidateCount)
            ),
            AnalysisHeaderMetric(
                label = context.getString(R.string.analysis_metric_final),
                value = formatClipCount(context, retainedCandidateCount)
            )
        )
    } else {
        listOf(
            AnalysisHeaderMetric(
                label = context.getString(R.string.analysis_metric_found),
                value = formatClipCount(context, generatedCandidateCount)
            ),
            AnalysisHeaderMetric(
                label = context.getString(R.string.analysis_metric_estimated),
                value = formatClipCount(context, retainedCandidateCount)
            )
        )
    }
    return AnalysisPanelHeaderState(
        stageLabel = stageLabel,
        stageProgressLabel = progressLabel,
        metrics = listOf(
            AnalysisHeaderMetric(
                label = context.getString(R.string.analysis_metric_duration),
                value = duration
            ),
            AnalysisHeaderMetric(
                label = context.getString(R.string.analysis_metric_checked),
                value = sampledLabel
            )
        ) + outcomeMetrics
    )
}

/**
 * Negative durations clamp to zero. Minutes are not capped at 59, and tenths are truncated rather
 * than rounded. For example, 125432 ms gives 125 s, which is 2 min 5 s with 432 ms giving tenth 4,
 * so the result is "02:05.4". Likewise 999 ms gives "00:00.9".
 */
private fun formatPanelDuration(durationMs: Long): String {
    val safeMs = durationMs.coerceAtLeast(0L)
    val seconds = safeMs / 1000
    val minutes = seconds / 60
    val remainder = seconds % 60
    val tenth = (safeMs % 1000) / 100
    return String.format(Locale.getDefault(), "%02d:%02d.%01d", minutes, remainder, tenth)
}

private fun formatClipCount(context: Context, count: Int): String {
    // Zero and negative counts both use the dedicated zero string and never reach the format
    // string.
    return if (count <= 0) {
        context.getString(R.string.clip_count_zero)
    } else {
        context.getString(R.string.clip_count_format, count)
    }
}

/**
 * Both mappers are exhaustive whens. Any new Template value must be added here and in
 * templateDescriptionRes, or the code will not compile.
 */
internal fun templateDisplayNameRes(template: PreferenceTemplateEngine.Template): Int = when (template) {
    PreferenceTemplateEngine.Template.NEUTRAL -> R.string.template_neutral
    PreferenceTemplateEngine.Template.MOTION_BURST -> R.string.template_motion
    PreferenceTemplateEngine.Template.SCENE_DISCOVERY -> R.string.template_scene
    PreferenceTemplateEngine.Template.PERSON_FOCUS -> R.string.template_person
    PreferenceTemplateEngine.Template.HIGHLIGHT -> R.string.template_highlight
}

internal fun templateDescriptionRes(template: PreferenceTemplateEngine.Template): Int = when (template) {
    PreferenceTemplateEngine.Template.NEUTRAL -> R.string.template_neutral_desc
    PreferenceTemplateEngine.Template.MOTION_BURST -> R.string.template_motion_desc
    PreferenceTemplateEngine.Template.SCENE_DISCOVERY -> R.string.template_scene_desc
    PreferenceTemplateEngine.Template.PERSON_FOCUS -> R.string.template_person_desc
    PreferenceTemplateEngine.Template.HIGHLIGHT -> R.string.template_highlight_desc
}

@Composable
internal fun TemplateSelectorRow(
    selected: PreferenceTemplateEngine.Template,
    onSelect: (PreferenceTemplateEngine.Template) -> Unit,
    modifier: Modifier = Modifier
) {
    // This list sets the chip order from left to right. A Template left out of it gets no chip and
    // cannot be picked from this row.
    val templates = listOf(
        PreferenceTemplateEngine.Template.NEUTRAL,
        PreferenceTemplateEngine.Template.MOTION_BURST,
        PreferenceTemplateEngine.Template.SCENE_DISCOVERY,
        PreferenceTemplateEngine.Template.PERSON_FOCUS,
        PreferenceTemplateEngine.Template.HIGHLIGHT
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionLabel(title = stringResource(R.string.template_selector_label))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip gets weight 1f, so all chips share the row width equally whatever their
            // label length.
            templates.forEach { template ->
                TemplateChipButton(
                    modifier = Modifier.weight(1f),
                    label = stringResource(templateDisplayNameRes(template)),
                    selected = selected == template,
                    onClick = { onSelect(template) }
                )
            }
        }
    }
}

@Composable
private fun TemplateChipButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The palette is rebuilt on each composition. The label reads selectedContentColor or
    // contentColor from it, so the text colour follows the selected flag passed to KeyCapSurface.
    val palette = KeyCapPalette(
        Color(0xFFF4F6F8),
        AccentBlue,
        TextSecond,
        Color.White
    )
    KeyCapSurface(
        palette = palette,
        onClick = onClick,
        modifier = modifier,
        selected = selected,
        minHeight = 28.dp,
        cornerRadius = 8.dp,
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
    ) {
        // A single line with ellipsis keeps every chip the same height when a translated label is
        // too long for its share of the width.
        Text(
            text = label,
            color = if (selected) palette.selectedContentColor else palette.contentColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
