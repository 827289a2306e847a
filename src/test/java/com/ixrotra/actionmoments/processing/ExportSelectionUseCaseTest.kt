package com.ixrotra.actionmoments.processing

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.stubs.MediaStoreStandIn
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaExtractor
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaMetadataRetriever
import com.ixrotra.actionmoments.stubs.ShadowMp4MediaMuxer
import com.ixrotra.actionmoments.util.ExportWatermarkSettings
import com.ixrotra.actionmoments.util.ExportWatermarkSettingsStore
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.MP4Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import kotlin.math.abs

/** Exporting the selected clips of a video (an H.264 MP4 made here with jcodec) into the album. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJcodecMediaMetadataRetriever::class, ShadowJcodecMediaExtractor::class, ShadowMp4MediaMuxer::class])
class ExportSelectionUseCaseTest {
    @get:Rule
    val storage = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun videoInLibrary(): Uri {
        // An 8-second video with motion between 2 and 4 seconds, named with a space.
        ScanVideoUseCaseTest.writeVideo(File(storage.root, "Ride 1.mp4"), seconds = 8, bursts = listOf(2_000L..4_000L))
        MediaStoreStandIn.install(storage.root)
        // Points at the video row with ID 1 in the external video collection.
        return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")
    }

    private fun clip(id: String, startMs: Long, endMs: Long, selected: Boolean = true) =
        CandidateClip(id = id, startMs = startMs, endMs = endMs, reason = "motion", score = 80, selected = selected)

    /**
     * File names in the album folder, sorted, or an empty list when the folder was never created.
     */
    private fun album() = File(storage.root, "Movies/ActionMoments").listFiles().orEmpty().map { it.name }.sorted()

    @Test
    fun remuxWritesEachSelectedClipIntoTheAlbumAndCountsTheOnesThatFail() {
        // With the watermark off, clips are remuxed directly.
        ExportWatermarkSettingsStore(context).persist(ExportWatermarkSettings(enabled = false))
        val video = videoInLibrary()
        val progress = mutableListOf<ExportSelectionUseCase.Progress>()

        val summary = ExportSelectionUseCase(ClipExporter(context)).run(
            video,
            listOf(clip("a", 2_000L, 5_000L), clip("b", 5_000L, 7_000L, selected = false), clip("c", 7_500L, 9_000L)),
        ) { progress += it }

        // c ends past the video: clamped to 7.5 s..8 s it is too short and fails alone.
        assertEquals(listOf(1, 1), listOf(summary.successCount, summary.failedCount))
        assertEquals(context.getString(R.string.export_error_too_short), summary.firstError)
        // Only a's 2,000–5,000 ms succeeded, so 3,000 ms of successful duration.
        assertEquals(3_000L, summary.successDurationMs)
        // Four progress reports for the two selected clips, and the counts only ever rise.
        assertEquals(listOf(0 to 0, 1 to 0, 1 to 0, 1 to 1), progress.map { it.successCount to it.failedCount })
        // The name is "AM_", the source name with its space changed to an underscore, and the
        // start and end seconds padded to four digits.
        assertEquals(listOf("AM_Ride_1_0002-0005.mp4"), album())

        val exported = File(storage.root, "Movies/ActionMoments/AM_Ride_1_0002-0005.mp4")
        val movie = MP4Util.parseMovie(exported)
        // The duration comes from the movie's timescale and is allowed to differ from 3,000 ms by
        // up to 80 ms.
        val durationMs = movie.duration * 1000L / movie.timescale
        assertEquals("exported $durationMs ms", true, abs(durationMs - 3_000L) <= 80L)
        assertNotNull(FrameGrab.createFrameGrab(NIOUtils.readableChannel(exported)).nativeFrame)
        // The album entry's IS_PENDING flag must be 0, meaning the entry is visible to other apps.
        context.contentResolver.query(summary.successUris.single(), arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("published once written", 0, it.getInt(0))
        }
    }

    @Test
    fun watermarkGoesThroughTransformerAndAFailedExportLeavesNoEntry() {
        // With the watermark on, the clip is sent through Transformer instead of the remuxer.
        ExportWatermarkSettingsStore(context).persist(ExportWatermarkSettings(enabled = true))
        val video = videoInLibrary()

        // Robolectric has no encoder or GL for Transformer: the clip fails, and its entry is gone.
        val summary = ExportSelectionUseCase(ClipExporter(context)).run(video, listOf(clip("a", 2_000L, 5_000L)))

        assertEquals(listOf(0, 1), listOf(summary.successCount, summary.failedCount))
        assertEquals(context.getString(R.string.export_error_watermark_transform_failed), summary.firstError)
        // The failed clip leaves no file in the album.
        assertEquals(emptyList<String>(), album())
    }
}
