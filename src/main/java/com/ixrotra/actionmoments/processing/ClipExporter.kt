/*
 * Cuts a time range out of a source video into a new MP4 in the shared Movies folder. export
 * checks the range against the source duration, detects whether the source is a panorama and loads
 * the watermark settings. With no watermark and no denoise, it copies samples directly through
 * MediaExtractor and MediaMuxer, making up to two attempts. Otherwise the whole job goes to
 * WatermarkTransformerExporter. The output target is created first: a pending MediaStore row on
 * Android Q and later, or a plain file path on older releases. On the direct-copy path, the
 * pending flag is cleared only after success, and the target is deleted on any failure.
 */
package com.ixrotra.actionmoments.processing

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.inspectPanoramaVideo
import com.ixrotra.actionmoments.media.buildGeneratedClipDescription
import com.ixrotra.actionmoments.util.ExportWatermarkSettings
import com.ixrotra.actionmoments.util.ExportWatermarkSettingsStore
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class ClipExporter(private val context: Context) {
    private val panoramaMetadataPreserver = PanoramaMp4MetadataPreserver(context)
    private val watermarkSettingsStore = ExportWatermarkSettingsStore(context)
    private val watermarkTransformerExporter = WatermarkTransformerExporter(context)

    fun export(
        uri: Uri,
        startMs: Long,
        endMs: Long,
        options: ExportOptions = ExportOptions()
    ): Result<Uri> {
        // runCatching turns every require/check failure into Result.failure, carrying the
        // localized message as the exception text.
        return runCatching {
            val bounds = validateBounds(uri, startMs, endMs)
            // A failure while inspecting the source counts as "not a panorama", so the export goes
            // on without metadata preservation.
            val preservePanoramaMetadata = runCatching {
                inspectPanoramaVideo(context, uri).isPanorama
            }.getOrDefault(false)

            val watermarkSettings = watermarkSettingsStore.load()

            exportWithRetry(
                uri = uri,
                startUs = bounds.startUs,
                endUs = bounds.endUs,
                maxAttempts = 2,
                preservePanoramaMetadata = preservePanoramaMetadata,
                watermarkSettings = watermarkSettings,
                options = options
            )
        }
    }

    private fun exportWithRetry(
        uri: Uri,
        startUs: Long,
        endUs: Long,
        maxAttempts: Int,
        preservePanoramaMetadata: Boolean,
        watermarkSettings: ExportWatermarkSettings,
        options: ExportOptions
    ): Uri {
        // The direct sample-copy path is used only when neither watermarking nor denoising is
        // requested, since both of those need re-encoding.
        val shouldWarmupWithoutAudio = !watermarkSettings.enabled && !options.applyBasicDenoise
        if (shouldWarmupWithoutAudio) {
            var lastError: Throwable? = null
            // The first attempt keeps audio; later attempts drop it.
            repeat(maxAttempts) { attemptIndex ->
                val includeAudioTrack = attemptIndex == 0
                val result = runCatching {
                    exportOnce(
                        uri = uri,
                        startUs = startUs,
                        endUs = endUs,
                        includeAudio = includeAudioTrack,
                        preservePanoramaMetadata = preservePanoramaMetadata
                    )
                }
                if (result.isSuccess) {
                    return result.getOrThrow()
                }
                lastError = result.exceptionOrNull()
                if (attemptIndex + 1 < maxAttempts) {
                    // Waits 120 ms between attempts; no wait follows the final attempt.
                    Thread.sleep(120)
                }
            }
            // lastError can only still be null when maxAttempts is zero.
            throw lastError ?: IllegalStateException(
                context.getString(R.string.export_error_generic)
            )
        }

        return exportWithWatermark(
            uri = uri,
            startUs = startUs,
            endUs = endUs,
            preservePanoramaMetadata = preservePanoramaMetadata,
            watermarkSettings = watermarkSettings.takeIf { it.enabled },
            options = options
        )
    }

    private fun exportWithWatermark(
        uri: Uri,
        startUs: Long,
        endUs: Long,
        preservePanoramaMetadata: Boolean,
        watermarkSettings: ExportWatermarkSettings?,
        options: ExportOptions
    ): Uri {
        // targetPath is null on Android Q and later, where only the MediaStore URI is used.
        val (targetUri, targetPath) = createTargetVideo(uri, startUs, endUs)

        return watermarkTransformerExporter.export(
            sourceUri = uri,
            targetUri = targetUri,
            targetPath = targetPath,
            startUs = startUs,
            endUs = endUs,
            preservePanoramaMetadata = preservePanoramaMetadata,
            watermarkSettings = watermarkSettings,
            applyBasicDenoise = options.applyBasicDenoise
        )
    }

    private fun exportOnce(
        uri: Uri,
        startUs: Long,
        endUs: Long,
        includeAudio: Boolean,
        preservePanoramaMetadata: Boolean
    ): Uri {
        val (targetUri, targetPath) = createTargetVideo(uri, startUs, endUs)
        val extractor = MediaExtractor()
        // muxerStarted, muxer and keepOutput tell the finally block what still needs stopping,
        // releasing or deleting.
        var muxerStarted = false
        var muxer: MediaMuxer? = null
        var keepOutput = false

        try {
            extractor.setDataSourceCompat(context, uri)

            val pfd = context.contentResolver.openFileDescriptor(targetUri, "w")
            // Writes through the resolver's descriptor when one is returned, and falls back to the
            // legacy file path only when it is not.
            val selectedMuxer = if (pfd != null) {
                pfd.use { MediaMuxer(it.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) }
            } else {
                val path = targetPath
                    ?: error(context.getString(R.string.export_error_legacy_path_unavailable))
                MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            }
            muxer = selectedMuxer

            val rotation = readRotationDegrees(uri)
            // Only right-angle rotations are passed on as an orientation hint; 0 and any other
            // value leave the hint unset.
            if (rotation != null && rotation in setOf(90, 180, 270)) {
                selectedMuxer.setOrientationHint(rotation)
            }

            val trackMap = linkedMapOf<Int, Int>()
            // The read buffer starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE reported
            // by any selected track.
            var maxInputSize = 1 * 1024 * 1024
            var hasVideoTrack = false
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                val isVideo = mime.startsWith("video/")
                // Audio tracks count only when includeAudio is true; subtitle, metadata and other
                // tracks are always skipped.
                val isAudio = includeAudio && mime.startsWith("audio/")
                if (!isVideo && !isAudio) continue

                extractor.selectTrack(index)
                // trackMap maps each extractor track index to its muxer track index; every track
                // must be added before the muxer starts.
                trackMap[index] = selectedMuxer.addTrack(format)

                maxInputSize = max(
                    maxInputSize,
                    format.getIntegerOrNull(MediaFormat.KEY_MAX_INPUT_SIZE) ?: 0
                )
                if (isVideo) hasVideoTrack = true
            }

            require(trackMap.isNotEmpty()) {
                context.getString(R.string.export_error_no_track)
            }
            require(hasVideoTrack) {
                context.getString(R.string.export_error_no_video_track)
            }

            selectedMuxer.start()
            muxerStarted = true

            val bufferInfo = MediaCodec.BufferInfo()
            // The buffer is sized once, so each sample must fit within the largest declared input
            // size or 1 MiB.
            val buffer = ByteBuffer.allocate(maxOf(maxInputSize, 1 * 1024 * 1024))
            val trackStartTimeUs = hashMapOf<Int, Long>()
            var wroteAnySample = false
            var wroteAnyVideoSample = false

            // Seeking to the previous sync sample makes the output begin on a keyframe, so the
            // clip can start earlier than startUs. For example, startUs 5,000,000 with a keyframe
            // at 4,000,000 gives a first sample at 4 s.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            while (true) {
                val trackIndex = extractor.sampleTrackIndex
                if (trackIndex < 0) break

                val sampleTime = extractor.sampleTime
                // The end is inclusive. The loop stops at the first interleaved sample of any
                // track that lies past endUs.
                if (sampleTime < 0 || sampleTime > endUs) break

                buffer.clear()
                val sampleSize = extractor.readSampleData(buffer, 0)
                if (sampleSize < 0) break

                bufferInfo.offset = 0
                bufferInfo.size = sampleSize
                // Each track's timestamps are rebased to its first written sample.
                val trackStart = trackStartTimeUs.getOrPut(trackIndex) { sampleTime }
                // Each track is rebased to its own first sample, so a video track starting at
                // 4,000,000 µs and an audio track starting at 4,010,000 µs both begin at 0. The
                // max clamps any earlier sample to 0.
                bufferInfo.presentationTimeUs = max(0L, sampleTime - trackStart)
                bufferInfo.flags = extractor.sampleFlags.toBufferInfoFlags()

                // Only samples from mapped tracks are written, and a written video sample is what
                // proves the clip has playable video.
                trackMap[trackIndex]?.let { muxerTrackIndex ->
                    selectedMuxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo)
                    wroteAnySample = true
                    val sourceMime = extractor.getTrackFormat(trackIndex).getString(MediaFormat.KEY_MIME)
                    if (sourceMime?.startsWith("video/") == true) {
                        wroteAnyVideoSample = true
                    }
                }

                extractor.advance()
            }

            require(wroteAnySample) {
                context.getString(R.string.export_error_no_samples)
            }
            require(wroteAnyVideoSample) {
                context.getString(R.string.export_error_no_video_samples)
            }

            // The muxer is stopped and released here so the file is complete before the panorama
            // metadata is rewritten. Setting muxer to null keeps the finally block from releasing
            // it a second time.
            selectedMuxer.stop()
            muxerStarted = false
            selectedMuxer.release()
            muxer = null

            if (preservePanoramaMetadata) {
                panoramaMetadataPreserver.preserveFromSource(uri, targetUri)
                // A failed metadata check throws while keepOutput is still false, so the finally
                // block deletes the output.
                validatePanoramaExport(targetUri)
            }

            // Clearing IS_PENDING publishes the finished row so other apps can see it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val updateValues = ContentValues().apply {
                    put(MediaStore.Video.Media.IS_PENDING, 0)
                }
                context.contentResolver.update(targetUri, updateValues, null, null)
            }

            keepOutput = true
            return targetUri
        } finally {
            // Each release is wrapped so that one failure cannot skip the others or the cleanup of
            // failed output.
            runCatching { extractor.release() }
            if (muxerStarted) {
                runCatching { muxer?.stop() }
            }
            runCatching { muxer?.release() }
            if (!keepOutput) {
                cleanupFailedOutput(targetUri, targetPath)
            }
        }
    }

    /**
     * Validates the requested range and clamps its end to the source duration. For example, start
     * 2000, end 10000 and duration 9500 give 2,000,000..9,500,000 µs. Start 9000 with the same
     * duration leaves only 500 ms and is rejected as too short.
     */
    private fun validateBounds(uri: Uri, startMs: Long, endMs: Long): ExportBounds {
        require(startMs >= 0) { context.getString(R.string.export_error_start_negative) }
        require(endMs > startMs) { context.getString(R.string.export_error_invalid_range) }

        val durationMs = readDurationMs(uri)
        val safeEndMs = min(endMs, durationMs)
        val actualLenMs = safeEndMs - startMs

        require(durationMs > 0) { context.getString(R.string.export_error_no_duration) }
        require(startMs < durationMs) { context.getString(R.string.export_error_start_out_of_range) }
        require(actualLenMs >= 1000) { context.getString(R.string.export_error_too_short) }

        return ExportBounds(
            startUs = startMs * 1000,
            endUs = safeEndMs * 1000
        )
    }

    private fun readDurationMs(uri: Uri): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSourceCompat(context, uri)
            // A missing or non-numeric duration becomes 0, which validateBounds rejects.
            // Exceptions from setDataSourceCompat are not caught here.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } finally {
            retriever.release()
        }
    }

    private fun readRotationDegrees(uri: Uri): Int? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSourceCompat(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull()
        } catch (_: Throwable) {
            null
        } finally {
            retriever.release()
        }
    }

    private fun cleanupFailedOutput(targetUri: Uri, targetPath: String?) {
        // Deletes the MediaStore row on Q and later, or the file on older releases. Any error
        // during deletion is ignored.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.contentResolver.delete(targetUri, null, null)
            } else if (targetPath != null) {
                File(targetPath).delete()
            }
        }
    }

    private fun validatePanoramaExport(uri: Uri) {
        val exportedInfo = runCatching { inspectPanoramaVideo(context, uri) }.getOrNull()
        // Fails with IllegalStateException when the exported file cannot be inspected or is no
        // longer recognized as a panorama.
        check(exportedInfo?.isPanorama == true) {
            context.getString(R.string.export_error_panorama_metadata_missing)
        }
    }

    private data class ExportBounds(
        val startUs: Long,
        val endUs: Long
    )

    data class ExportOptions(
        val applyBasicDenoise: Boolean = false
    )

    companion object {
        const val EXPORT_DIRECTORY_NAME = "ActionMoments"
    }

    private fun android.media.MediaFormat.getIntegerOrNull(key: String): Int? {
        return if (containsKey(key)) getInteger(key) else null
    }

    /**
     * Keeps only the sync and partial-frame bits, translated to their MediaCodec equivalents; all
     * other extractor flags are dropped.
     */
    private fun Int.toBufferInfoFlags(): Int {
        var flags = 0
        if (this and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
            flags = flags or MediaCodec.BUFFER_FLAG_KEY_FRAME
        }
        if (this and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME != 0) {
            flags = flags or MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
        }
        return flags
    }

    private fun createTargetVideo(sourceUri: Uri, startUs: Long, endUs: Long): Pair<Uri, String?> {
        val fileName = buildExportFileName(sourceUri, startUs, endUs)
        val description = buildGeneratedClipDescription(
            packageName = context.packageName,
            sourceDisplayName = resolveDisplayName(sourceUri),
            startUs = startUs,
            endUs = endUs
        )
        // On Q and later, the row is inserted with IS_PENDING set to 1, so it stays hidden until
        // exportOnce clears the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.DESCRIPTION, description)
                put(
                    MediaStore.Video.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_MOVIES}${File.separator}$EXPORT_DIRECTORY_NAME"
                )
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val createdUri = context.contentResolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                values
            ) ?: error(context.getString(R.string.export_error_create_target_failed))
            return createdUri to null
        } else {
            // Before Q, the target is a file URI in Movies/ActionMoments, returned together with
            // its absolute path for MediaMuxer and cleanup.
            val exportDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                EXPORT_DIRECTORY_NAME
            )
            if (!exportDir.exists()) {
                exportDir.mkdirs()
            }
            val file = File(exportDir, fileName)
            val uri = Uri.fromFile(file)
            return uri to file.absolutePath
        }
    }

    private fun buildExportFileName(sourceUri: Uri, startUs: Long, endUs: Long): String {
        val sourceStem = resolveSourceStem(sourceUri)
        // Microseconds are converted to milliseconds for the label. For example, 65,000,000 and
        // 3,725,000,000 µs give "0105-10205", producing "AM_<stem>_0105-10205.mp4".
        val rangeLabel = "${formatTimestampToken(startUs / 1000)}-${formatTimestampToken(endUs / 1000)}"
        return "AM_${sourceStem}_${rangeLabel}.mp4"
    }

    private fun resolveSourceStem(sourceUri: Uri): String {
        val raw = resolveDisplayName(sourceUri)
            ?: sourceUri.lastPathSegment
            ?: "clip"
        // A name with no dot is kept whole. "My Clip.v2.mp4" becomes "My Clip.v2" here, then
        // "My_Clip_v2" after sanitizing, capped at 36 characters.
        val withoutExt = raw.substringBeforeLast('.').ifBlank { "clip" }
        return withoutExt
            .replace(Regex("[^A-Za-z0-9_-]+"), "_")
            .trim('_')
            .take(36)
            .ifBlank { "clip" }
    }

    private fun resolveDisplayName(sourceUri: Uri): String? {
        // Content URIs are asked for their display name. If that fails, or for other schemes, the
        // last segment of the URI path is used.
        if (sourceUri.scheme == "content") {
            val projection = arrayOf(android.provider.OpenableColumns.DISPLAY_NAME)
            context.contentResolver.query(sourceUri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) return cursor.getString(idx)
                }
            }
        }
        return sourceUri.path?.substringAfterLast('/')
    }

    private fun formatTimestampToken(timeMs: Long): String {
        // Sub-second parts are dropped and negative times clamp to zero. Hours appear unpadded
        // only when nonzero: 3725 s gives "10205", while 65 s gives "0105".
        val totalSeconds = (timeMs / 1000).coerceAtLeast(0)
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%01d%02d%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d%02d", minutes, seconds)
        }
    }
}
