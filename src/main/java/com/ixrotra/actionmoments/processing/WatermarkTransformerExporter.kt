/*
 * Runs one Transformer export on a private HandlerThread while the calling thread blocks on a
 * latch for up to EXPORT_TIMEOUT_MINUTES. The video effect list holds the overlay only when
 * settings are given, and the audio list holds the denoiser only when it is asked for. With a null
 * targetPath, the output goes to a cache temp file that is copied into targetUri's stream, the
 * entry's pending flag is then cleared, and the temp file is deleted either way. With a
 * targetPath, the file is written in place and the MediaStore is not updated.
 */
package com.ixrotra.actionmoments.processing

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.HandlerThread
import android.provider.MediaStore
import android.text.SpannableString
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.effect.TextOverlay
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.google.common.collect.ImmutableList
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.util.ExportWatermarkPreset
import com.ixrotra.actionmoments.util.ExportWatermarkSettings
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Re-encodes one clip of a video with Media3's Transformer: the clip range, the app-name watermark
 * at the preset's corner (none when the settings are null) and the basic denoise on the audio.
 * The result goes to targetPath when there is one, otherwise through a temporary file to
 * targetUri; panorama metadata is then copied from the source when asked, and the entry is
 * published (or removed when the export fails).
 */
@UnstableApi
class WatermarkTransformerExporter(private val context: Context) {

    /**
     * Blocks the calling thread until the export ends and returns targetUri on success. It throws
     * IllegalStateException on timeout or on a transform failure, and in the failure case the
     * ExportException is the cause.
     */
    fun export(
        sourceUri: Uri,
        targetUri: Uri,
        targetPath: String?,
        startUs: Long,
        endUs: Long,
        preservePanoramaMetadata: Boolean,
        watermarkSettings: ExportWatermarkSettings?,
        applyBasicDenoise: Boolean
    ): Uri {
        // With a target path, Transformer writes straight to that file; otherwise it writes to a
        // fresh file in the cache directory.
        val outputFile = targetPath?.let(::File) ?: File.createTempFile("export", ".mp4", context.cacheDir)
        // Both positions are in microseconds, and only the span from startUs to endUs is exported.
        val mediaItem = MediaItem.Builder()
            .setUri(sourceUri)
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionUs(startUs)
                    .setEndPositionUs(endUs)
                    .build()
            )
            .build()
        // When there is a watermark, the list holds a single OverlayEffect containing one text
        // overlay.
        val videoEffects = watermarkSettings?.let { listOf(OverlayEffect(ImmutableList.of<TextureOverlay>(watermarkOverlay(it.preset)))) }.orEmpty()
        val audioProcessors = if (applyBasicDenoise) listOf(ExportBasicDenoiseAudioProcessor()) else emptyList()
        val editedItem = EditedMediaItem.Builder(mediaItem)
            .setEffects(Effects(audioProcessors, videoEffects))
            .build()

        // The transformer uses this thread's looper and is started by a post to it, so its
        // listener callbacks arrive there while the caller waits on the latch.
        val thread = HandlerThread("watermark-export").apply { start() }
        // The latch is counted down once, by either onCompleted or onError.
        val done = CountDownLatch(1)
        var failure: ExportException? = null
        var published = false
        try {
            val transformer = Transformer.Builder(context)
                .setLooper(thread.looper)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) = done.countDown()

                    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                        failure = exportException
                        done.countDown()
                    }
                })
                .build()
            // start is called on the transformer's looper thread, which is why it is posted rather
            // than called directly.
            android.os.Handler(thread.looper).post { transformer.start(editedItem, outputFile.absolutePath) }
            // On timeout the cancel is posted but not awaited. The thrown error leaves published
            // false, so the finally block removes the output.
            if (!done.await(EXPORT_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                android.os.Handler(thread.looper).post { transformer.cancel() }
                throw IllegalStateException(context.getString(R.string.export_error_watermark_timeout))
            }
            // onError stores the exception before counting down, so a failure is already recorded
            // here when await returns.
            failure?.let {
                throw IllegalStateException(context.getString(R.string.export_error_watermark_transform_failed), it)
            }
            // Only in the temp-file case is the finished file copied into the target's output
            // stream.
            if (targetPath == null) {
                context.contentResolver.openOutputStream(targetUri)?.use { out ->
                    outputFile.inputStream().use { it.copyTo(out) }
                }
            }
            // This runs after the media is in place, copying from sourceUri into targetUri.
            if (preservePanoramaMetadata) {
                PanoramaMp4MetadataPreserver(context).preserveFromSource(sourceUri, targetUri)
            }
            // Like the remux path: the pending MediaStore entry becomes visible once complete, and
            // a failed export leaves no entry or file behind.
            if (targetPath == null) {
                // Setting IS_PENDING to 0 makes the entry visible to other apps.
                val values = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
                context.contentResolver.update(targetUri, values, null, null)
            }
            // This is set only after every step above has succeeded, so any exception before it
            // leaves the flag false.
            published = true
        } finally {
            // quitSafely still runs messages that are already due, such as a posted cancel, before
            // the thread stops.
            thread.quitSafely()
            // The temp file is removed on both success and failure.
            if (targetPath == null) outputFile.delete()
            // On failure the target itself is removed: the MediaStore entry for a URI target, or
            // the partial file for a path target. runCatching swallows cleanup errors, so the
            // original exception still propagates.
            if (!published) {
                runCatching { if (targetPath == null) context.contentResolver.delete(targetUri, null, null) else outputFile.delete() }
            }
        }
        return targetUri
    }

    /**
     * The overlay is anchored at the bottom edge (y -1) and at the left, centre or right (x -1, 0
     * or 1) by preset. The background anchor is pulled 5% inward so the text sits just inside the
     * frame. For example, BOTTOM_RIGHT_INLINE gives x 1 and a background anchor of (0.95, -0.95).
     */
    private fun watermarkOverlay(preset: ExportWatermarkPreset): TextOverlay {
        val x = when (preset) {
            ExportWatermarkPreset.BOTTOM_LEFT_INLINE -> -1f
            ExportWatermarkPreset.BOTTOM_CENTER_STACKED -> 0f
            ExportWatermarkPreset.BOTTOM_RIGHT_INLINE -> 1f
        }
        val name = context.getString(R.string.app_name)
        // Stacked presets put each space-separated word of the app name on its own line.
        val text = if (preset.stacked) name.replace(' ', '\n') else name
        val settings = StaticOverlaySettings.Builder()
            .setOverlayFrameAnchor(x, -1f)
            .setBackgroundFrameAnchor(x * 0.95f, -0.95f)
            .build()
        return TextOverlay.createStaticTextOverlay(SpannableString(text), settings)
    }

    private companion object {
        const val EXPORT_TIMEOUT_MINUTES = 10L
    }
}
