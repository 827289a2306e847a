/*
 * Drives the analysis panel and the candidate clip list as Compose UI inside a plain
 * ComponentActivity under Robolectric. Each callback records a string in a shared event list, so
 * every test checks which user actions reached the callbacks and in what order. A helper builds
 * the whole UI state from an analysis stage and a clip list, working out the scanning flag and the
 * selection fields from them. The activity rule must run after the rule that registers
 * ComponentActivity with the package manager, otherwise the activity cannot be launched.
 */
package com.ixrotra.actionmoments.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.PlayMode
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The analysis panel's button and depths, then the candidate list and export. */
@RunWith(RobolectricTestRunner::class)
class CandidateWorkspaceSectionTest {
    /** The manifest names no plain ComponentActivity, so the package manager is told of it. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        // Runs before the Compose rule (order 1) starts the activity.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val events = mutableListOf<String>()

    /**
     * Only the callbacks under test record events, and the rest do nothing.
     */
    private val callbacks = CandidateWorkspaceCallbacks(
        onToggleNearMissExpanded = {}, onTemplateSelect = { events += "template=$it" },
        onAnalysisAction = { events += "analysis" }, onDepthChange = { events += "depth=$it" },
        onToggleAll = {}, onIsReasonGroupSelected = { false }, onToggleReasonGroup = {},
        onChooseClipAndPlay = {}, onPausePlayer = {},
        onClipCheckedChange = { id, checked -> events += "$id=$checked" },
        onPromoteNearMiss = {}, onPromoteAllNearMisses = {}, onExportSelected = { events += "export" }
    )

    /**
     * Scanning is true only while analysing, and the select-all state, the selected count and
     * export being enabled all follow the clips' selected flags.
     */
    private fun state(stage: AnalysisStage, clips: List<CandidateClip> = emptyList()) = CandidateWorkspaceUiState(
        currentPositionMs = 0L, totalMs = 60_000L, sourceVideoInfo = emptyList(), activeRange = null,
        clips = clips, nearMissClips = emptyList(), scanning = stage == AnalysisStage.ANALYZING,
        timelineScanSegments = emptyList(), samplingDensityBins = emptyList(), denseWindowRatios = emptyList(),
        nearMissExpanded = false, timelineNearMissSegments = emptyList(), timelineSelectedSegments = emptyList(),
        selectedTemplateLabel = "", selectedTemplate = PreferenceTemplateEngine.Template.NEUTRAL,
        summaryPrimaryText = "", analysisStage = stage, hasSelectedVideo = true,
        allSelected = clips.all { it.selected }, selectedClipCount = clips.count { it.selected },
        exporting = false, exportProgress = null, exportEnabled = clips.any { it.selected },
        previewAudioBadgeState = PreviewAudioBadgeState.DENOISE_OFF, playbackLocked = false,
        playMode = PlayMode.FULL, activeClipId = null, resolvedClipPlaybackId = null,
        timelineFocusClipId = null, isPlayerPlaying = false
    )

    private fun text(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    @Test
    fun analysisButtonStartsAndStopsAndTheDepthStaysOpenWhileRunning() {
        // Held in mutable state so that assigning a new value recomposes the panel while it is on
        // screen.
        val uiState = mutableStateOf(state(AnalysisStage.IDLE))
        compose.setContent { AnalysisPanelSection(uiState = uiState.value, callbacks = callbacks) }
        compose.onNodeWithText(text(R.string.analysis_depth_fast_plus)).performClick()
        compose.onNodeWithText(text(R.string.analysis_action_analyze)).performClick()
        // Changing the stage to ANALYZING swaps the Analyze button for a Stop button.
        uiState.value = state(AnalysisStage.ANALYZING)
        compose.onNodeWithText(text(R.string.analysis_stage_analyzing)).assertExists()
        // Depth choices stay enabled while the analysis is running.
        compose.onNodeWithText(text(R.string.analysis_depth_fast)).assertIsEnabled()
        compose.onNodeWithText(text(R.string.analysis_action_stop)).performClick()
        // Stop reports through the same analysis callback as Analyze, so "analysis" is recorded
        // twice.
        assertEquals(listOf("depth=FAST_PLUS", "analysis", "analysis"), events)
    }

    @Test
    fun candidateRowsAreCheckedOffAndTheSelectionExported() {
        val clips = listOf(CandidateClip("a", 1_000L, 4_000L, "motion", 90), CandidateClip("b", 9_000L, 12_000L, "audio", 80))
        compose.setContent {
            Column(Modifier.fillMaxSize()) {
                // The formatter shows milliseconds as whole seconds, so clip a's row reads "1s -
                // 4s".
                CandidateWorkspaceSection(state(AnalysisStage.COMPLETED, clips), callbacks, CandidateWorkspaceFormatters { "${it / 1000}s" })
            }
        }
        compose.onNodeWithText("1s - 4s").assertExists()
        // The first toggle is the select-all box of the section header, then one per row.
        compose.onAllNodes(isToggleable())[1].performClick()
        // Both clips are selected, so the button shows a count of 2. The state is never updated
        // after the click, so the count stays at 2, and the button is scrolled into view before it
        // is clicked.
        compose.onNodeWithText(text(R.string.export_selected_action_count, 2)).performScrollTo().performClick()
        // Clicking a's row box unchecks it, and then export is requested.
        assertEquals(listOf("a=false", "export"), events)
    }
}
