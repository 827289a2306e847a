/*
 * Drives MainActivity end to end under Robolectric. analysed() writes a 14-second video with two
 * motion bursts into a temporary folder, installs MediaStoreStandIn over that folder, launches the
 * activity with the ANALYZE intent and waits until the session has finished and has at least one
 * selected clip. Each test then starts one export path from the screen: export selected,
 * everything unticked, one-tap highlights, highlight trailer or photo group. It waits in
 * waitForExport() for the open-album link, closes the scenario and counts the files written under
 * the temporary root. Every test must call analysed() first, because that call sets session and
 * scenario.
 */
package com.ixrotra.actionmoments

import android.content.Context
import android.content.Intent
import android.media.MediaExtractor
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.Dispatchers
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.ScanVideoUseCaseTest
import com.ixrotra.actionmoments.processing.buildHighlightTrailerSelection
import com.ixrotra.actionmoments.processing.buildPhotoGroupSelection
import com.ixrotra.actionmoments.stubs.MediaStoreStandIn
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaExtractor
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaMetadataRetriever
import com.ixrotra.actionmoments.stubs.ShadowMp4MediaMuxer
import com.ixrotra.actionmoments.ui.AnalysisStage
import com.ixrotra.actionmoments.util.ExportWatermarkSettings
import com.ixrotra.actionmoments.util.ExportWatermarkSettingsStore
import org.jcodec.containers.mp4.MP4Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Through MainActivity: a video handed in for analysis (an H.264 MP4 made here with
 * jcodec, served by the MediaStore stand-in), then its clips exported into the album.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [ShadowJcodecMediaMetadataRetriever::class, ShadowJcodecMediaExtractor::class, ShadowMp4MediaMuxer::class],
)
class ExportFromWorkspaceTest {
    /** Effects resume on the main thread, as on a phone, so the app's toasts after its IO work can show. */
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * A fresh folder for each test, so each album starts empty. MediaStoreStandIn is installed
     * over it, and album() reads the exported files back from it.
     */
    @get:Rule
    val storage = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The ANALYZE intent carries this URI, and keyFrameAtOrBeforeMs opens it too, so the expected
     * remux start is read from the same source the app analysed.
     */
    private val video = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")
    /**
     * Both are set only in analysed(); reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var session: MainSessionViewModel
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Hands the video in as another app would (the ANALYZE intent) and waits for the clips. */
    private fun analysed() {
        // Persisted before the launch below, so the activity starts with the watermark already
        // disabled.
        ExportWatermarkSettingsStore(context).persist(ExportWatermarkSettings(enabled = false))
        // Bursts at 3–6 s and 9–12 s of a 14 s video; the photo-group test passes the same 14_000
        // ms as the video length.
        ScanVideoUseCaseTest.writeVideo(File(storage.root, "Ride.mp4"), seconds = 14, bursts = listOf(3_000L..6_000L, 9_000L..12_000L))
        // Installed after the file exists and before the launch, so the app's MediaStore lookups
        // see storage.root.
        MediaStoreStandIn.install(storage.root)
        scenario = ActivityScenario.launch(Intent(BuildConfig.ANALYZE_ACTION, video, context, MainActivity::class.java))
        // ViewModelProvider on the activity returns the instance held in the activity's
        // ViewModelStore, so the test reads the state the screen shows.
        scenario.onActivity { session = ViewModelProvider(it)[MainSessionViewModel::class.java] }
        // Wall-clock limit of 120 s; analysis decodes the generated file for real.
        compose.waitUntil(120_000) { session.analysisStage.value == AnalysisStage.COMPLETED }
        // Guards against passes with nothing to check: with zero selected clips, every later count
        // comparison would match at zero.
        assertTrue("no clips found", session.clips.any { it.selected })
    }

    /**
     * A missing folder makes listFiles() return null, which becomes an empty list. Sorting by name
     * gives the order that the first test pairs with clips sorted by start time.
     */
    private fun album(path: String) = File(storage.root, path).listFiles().orEmpty().sortedBy { it.name }

    /** The lid offers the album once an export has finished; the activity then closes. */
    private fun waitForExport() {
        // Polls until any node anywhere in the tree carries the open-album text, for up to 60 s.
        compose.waitUntil(60_000) {
            compose.onAllNodes(hasText(context.getString(R.string.assistant_lid_stat_open_album))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Where a remux of the clip starts: the key frame at or before its start. */
    private fun keyFrameAtOrBeforeMs(startMs: Long): Long = MediaExtractor().run {
        // MediaExtractor works in microseconds: the start is scaled by 1000 here, and sampleTime
        // is divided back to ms below.
        setDataSource(context, video, null)
        selectTrack(0)
        // Lands on the sync sample at or before the start. For example, with a clip at 3_000 ms
        // and a key frame at 2_500 ms this returns 2_500.
        seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        (sampleTime / 1000L).also { release() }
    }

    @Test
    fun exportSelectedWritesAnMp4PerClipIntoTheAlbumAsLongAsTheClip() {
        analysed()
        val selected = session.clips.filter { it.selected }

        // The counted form of the label, so the lookup only finds the button if its count equals
        // selected.size.
        val exportLabel = context.getString(R.string.export_selected_action_count, selected.size)
        // The button can lie below the list's visible part, so the scrollable container is
        // scrolled until that text is shown.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(exportLabel))
        compose.onNodeWithText(exportLabel).performClick()

        waitForExport()
        scenario.close()
        assertEquals(selected.size, album("Movies/ActionMoments").size)
        // Pairs the clip with the earliest start with the first file by name, and so on down both
        // lists.
        for ((clip, file) in selected.sortedBy { it.startMs }.zip(album("Movies/ActionMoments"))) {
            val movie = MP4Util.parseMovie(file)
            // A remux starts at the key frame at or before the clip's start. With end 6_000 and
            // key frame 2_500, the expected length is 3_500 ms.
            val expectedMs = clip.endMs - keyFrameAtOrBeforeMs(clip.startMs)
            // Converts the movie duration from timescale units to ms: 105_000 units at a timescale
            // of 30_000 give 3_500 ms.
            val durationMs = movie.duration * 1000L / movie.timescale
            // Allows 80 ms either way; the message names the file, its measured length and the
            // clip's range.
            assertTrue("${file.name}: $durationMs ms for ${clip.startMs}-${clip.endMs}", kotlin.math.abs(durationMs - expectedMs) <= 80L)
        }
    }

    @Test
    fun withEveryClipUntickedExportIsOffAndWritesNothing() {
        analysed()

        // With the lid folded away the list has room: a person unticks the whole section at its head.
        compose.onNodeWithText(context.getString(R.string.assistant_lid_handle_hide)).performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(context.getString(R.string.candidate_section_title)))
        // Toggleable, switched on, and with a non-zero height, which leaves out toggles laid out
        // with empty bounds.
        val tickedOnScreen = isToggleable() and isOn() and SemanticsMatcher("on screen") { it.boundsInRoot.height > 0f }
        // The tree is queried again after each click, because one click on the section head can
        // switch several toggles off at once; the loop ends when no ticked toggle is left.
        while (compose.onAllNodes(tickedOnScreen).fetchSemanticsNodes().isNotEmpty()) compose.onAllNodes(tickedOnScreen)[0].performClick()

        // With nothing selected, the label to look for is the plain one without a count.
        val exportLabel = context.getString(R.string.export_selected_action)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(exportLabel))
        // The button must be disabled, and it is clicked anyway, so the empty album below shows
        // the click had no effect.
        compose.onNodeWithText(exportLabel).assertIsNotEnabled().performClick()
        // Lets any pending effect of the click run before the asserts.
        compose.waitForIdle()
        scenario.close()
        assertEquals(0, session.clips.count { it.selected })
        assertEquals(emptyList<File>(), album("Movies/ActionMoments"))
    }

    @Test
    fun oneTapHighlightsExportsTheHighlightPicksAndOpensThemInTheAlbum() {
        analysed()

        // The lid's primary action, which runs the highlight picks and exports them in one tap.
        compose.onNodeWithText(context.getString(R.string.assistant_lid_primary)).performClick()

        waitForExport()
        assertEquals(session.clips.count { it.selected }, album("Movies/ActionMoments").size)
        // The chosen template is stored by its enum name under "selected_template" in
        // MainActivity's preferences.
        assertEquals(PreferenceTemplateEngine.Template.HIGHLIGHT.name, context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getString("selected_template", null))
        // The link sits low in the lid, below its visible height on this screen: its action is used.
        compose.onNodeWithText(context.getString(R.string.assistant_lid_stat_open_album)).performSemanticsAction(SemanticsActions.OnClick)
        scenario.onActivity { activity ->
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("video/mp4", opened.type)
            // The opened item is under the MediaStore video collection.
            assertTrue(opened.data.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
        }
        scenario.close()
    }

    @Test
    fun highlightTrailerKeepsItsPicksSelectedAndExportsThem() {
        analysed()

        compose.onNodeWithText(context.getString(R.string.assistant_lid_secondary_trailer)).performClick()

        waitForExport()
        scenario.close()
        val picks = session.clips.filter { it.selected }
        // This toast shows only because effects run on Dispatchers.Main (see the compose rule).
        assertTrue(ShadowToast.showedToast(context.getString(R.string.assistant_lid_highlight_trailer_toast)))
        // Runs the same selection function on the final clips, so the number of picks must equal
        // its selectedCount.
        assertEquals(buildHighlightTrailerSelection(session.clips.toList()).selectedCount, picks.size)
        assertEquals(picks.size, album("Movies/ActionMoments").size)
    }

    @Test
    fun photoGroupSavesStillsOfTheBestMoments() {
        analysed()

        compose.onNodeWithText(context.getString(R.string.assistant_lid_secondary_photo_group)).performClick()

        // Computed before the export, with 14_000 ms matching the 14 seconds written in
        // analysed().
        val expected = buildPhotoGroupSelection(session.clips.toList(), 14_000L).frames.size
        waitForExport()
        scenario.close()
        val stills = album("Pictures/ActionMoments/PhotoGroups")
        assertEquals(expected, stills.size)
        // expected > 0 keeps an empty result from passing. Every still must be a non-empty .jpg,
        // and the message lists what was found.
        assertTrue(stills.joinToString { it.name }, expected > 0 && stills.all { it.name.endsWith(".jpg") && it.length() > 0 })
    }
}
