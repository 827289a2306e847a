/*
 * Reads and writes single Compose state holders for the analysis screen. Every function takes the
 * holder as its argument and keeps no state of its own, so the caller owns each holder and any
 * piece that has it can call these. A write goes through the holder's value (longValue for the
 * MutableLongState one), so any composable that reads that holder is recomposed.
 */
package com.ixrotra.actionmoments

import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.ExportSelectionUseCase
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.ui.AnalysisDepth
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.ui.AnalysisSubstage

/**
 * One-line readers and writers of the analysis screen state, called by the start, update and
 * selection pieces so that each piece of state is read and written in one place.
 */
internal fun setScanning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isScanning(state: MutableState<Boolean>): Boolean = state.value
/**
 * Returns the same value as isScanning; both read the one holder passed in.
 */
internal fun readScanning(state: MutableState<Boolean>): Boolean = state.value
internal fun getScanRequestId(state: MutableState<Long>): Long = state.value
internal fun setAnalysisStage(state: MutableState<AnalysisStage>, value: AnalysisStage) { state.value = value }
internal fun setAnalysisSubstage(state: MutableState<AnalysisSubstage?>, value: AnalysisSubstage?) { state.value = value }
/**
 * The holder is nullable, so this can return null; setScanProgress accepts null as well.
 */
internal fun getScanProgress(state: MutableState<Float?>): Float? = state.value
internal fun setScanProgress(state: MutableState<Float?>, value: Float?) { state.value = value }
internal fun setScanDiagnostics(state: MutableState<ClipRecallEngine.PipelineDiagnostics?>, value: ClipRecallEngine.PipelineDiagnostics?) { state.value = value }
internal fun getAnalysisSourceVideo(state: MutableState<Uri?>): Uri? = state.value
internal fun getSelectedVideo(state: MutableState<Uri?>): Uri? = state.value
internal fun setActiveClipId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setTimelineFocusClipId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setAnalysisDurationMs(state: MutableState<Long>, value: Long) { state.value = value }
/**
 * Does the same write as setAnalysisDurationMs; callers may use either.
 */
internal fun writeAnalysisDurationMs(state: MutableState<Long>, value: Long) { state.value = value }
/**
 * Reads only; nothing here writes the start time.
 */
internal fun readAnalysisStartMs(state: MutableState<Long>): Long = state.value
/**
 * Takes a MutableLongState rather than MutableState<Long>, so the value is written through
 * longValue without boxing.
 */
internal fun setVideoDurationMs(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setExporting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setExportProgress(state: MutableState<ExportSelectionUseCase.Progress?>, value: ExportSelectionUseCase.Progress?) { state.value = value }
internal fun setNearMissExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readNearMissExpanded(state: MutableState<Boolean>): Boolean = state.value
/**
 * Does the same write as setNearMissExpanded.
 */
internal fun writeNearMissExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setCheckpointSnapshotTransitionActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isCheckpointSnapshotTransitionActive(state: MutableState<Boolean>): Boolean = state.value
internal fun getSelectedTemplate(state: MutableState<PreferenceTemplateEngine.Template>): PreferenceTemplateEngine.Template = state.value
internal fun readAnalysisDepth(state: MutableState<AnalysisDepth>): AnalysisDepth = state.value
