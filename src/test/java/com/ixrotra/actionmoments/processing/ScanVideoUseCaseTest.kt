package com.ixrotra.actionmoments.processing

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.ixrotra.actionmoments.model.ClipReasonIds
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaExtractor
import com.ixrotra.actionmoments.stubs.ShadowJcodecMediaMetadataRetriever
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Job: analysing a video finds its highlight clips (a real H.264 MP4 made here with jcodec). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJcodecMediaMetadataRetriever::class, ShadowJcodecMediaExtractor::class])
class ScanVideoUseCaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun findsClipsOverTheMotionBurstsAndNoneOverTheStillStretches() {
        val bursts = listOf(8_000L..11_000L, 20_000L..23_000L)
        // A 30 s video with two 3 s bursts and still scenery between them.
        val video = writeVideo(File(context.cacheDir, "bursts.mp4"), seconds = 30, bursts = bursts)
        val scanner = BaselineScanner(
            context,
            { AudioTuningStore(context).load() },
            { CandidateShortClipOption.DEFAULT }
        )

        val clips = ScanVideoUseCase(scanner).run(Uri.fromFile(video))

        val report = clips.joinToString { "${it.startMs}-${it.endMs} ${it.reason}" }
        // Stage representatives stand for a part of the timeline whatever it holds; every other
        // clip must come from motion. The block vanishing at a burst's end is motion too, so a
        // burst reaches one second past its last moving frame.
        val motionClips = clips.filterNot { it.reason.endsWith(ClipReasonIds.STAGE_REPRESENTATIVE_SUFFIX) }
        for (burst in bursts) {
            // Strict overlap: a clip only touching a burst's edge does not count.
            assertTrue("no clip over burst $burst: $report", motionClips.any { it.startMs < burst.last && it.endMs > burst.first })
        }
        for (clip in motionClips) {
            // The extra 1,000 ms covers the block vanishing after a burst.
            assertTrue("clip over a still stretch: $report", bursts.any { clip.startMs < it.last + 1_000L && clip.endMs > it.first })
        }
    }

    companion object {
        /**
         * 160x90 at 25 fps: a still textured scene, and during each burst a bright block that jumps
         * across the frame every frame.
         */
        fun writeVideo(file: File, seconds: Int, bursts: List<LongRange>): File {
            val fps = 25
            val encoder = SequenceEncoder.createSequenceEncoder(file, fps)
            val width = 160
            val height = 90
            for (frame in 0 until seconds * fps) {
                // Integer ms per frame: 40 ms steps at 25 fps.
                val timeMs = frame * 1000L / fps
                val picture = Picture.create(width, height, ColorSpace.RGB)
                val data = picture.getPlaneData(0)
                // The ranges are inclusive, so a frame at a burst's last millisecond still moves.
                val moving = bursts.any { timeMs in it }
                // Modulo 120 and 50 keep the 40-pixel block inside 160×90, at most 119 + 40 = 159
                // and 49 + 40 = 89.
                val blockX = (frame * 37) % (width - 40)
                val blockY = (frame * 23) % (height - 40)
                for (y in 0 until height) for (x in 0 until width) {
                    val inBlock = moving && x in blockX until blockX + 40 && y in blockY until blockY + 40
                    // The background is a checkerboard of 20×15 cells alternating 40 and 100. The
                    // block is 250.
                    val value = if (inBlock) 250 else 40 + (x / 20 + y / 15) % 2 * 60
                    val i = (y * width + x) * 3
                    // jcodec pictures hold signed samples offset by 128, e.g. 250 is stored as
                    // 122. The three channels are interleaved per pixel.
                    data[i] = (value - 128).toByte()
                    data[i + 1] = (value - 128).toByte()
                    data[i + 2] = (value - 128).toByte()
                }
                encoder.encodeNativeFrame(picture)
            }
            // The MP4 is only readable once finish has run.
            encoder.finish()
            return file
        }
    }
}
