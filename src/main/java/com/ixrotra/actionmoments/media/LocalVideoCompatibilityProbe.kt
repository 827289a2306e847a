/*
 * Checks whether a content Uri holds a video this device can decode, and reports the outcome as a
 * result instead of throwing. The same Uri is opened in a metadata retriever, which supplies
 * duration and frame size, and in an extractor, which supplies the first video track's format for
 * a lookup in the regular codec list. A missing video track, a missing track mime or any thrown
 * error marks the result for filtering out. A missing decoder marks it unsupported but kept. Both
 * readers are released in the finally block whatever happens.
 */
package com.ixrotra.actionmoments.media

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.ixrotra.actionmoments.processing.setDataSourceCompat

fun probeLocalVideoCompatibility(
    context: Context,
    uri: Uri
): LocalVideoCompatibilityProbeResult {
    val resolver = context.contentResolver
    // This is read before the try so that the catch result can still carry it, and a resolver
    // failure only leaves it null.
    val containerMime = runCatching { resolver.getType(uri) }.getOrNull()
    val retriever = MediaMetadataRetriever()
    val extractor = MediaExtractor()
    return try {
        retriever.setDataSourceCompat(context, uri)
        extractor.setDataSourceCompat(context, uri)

        // Metadata comes back as strings, so an absent or non-numeric value becomes null rather
        // than an error, while "12345" becomes 12345.
        val durationMs = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
        val width = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull()
        val height = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull()

        // The first track whose mime starts with "video/" wins, so with audio at index 0 and video
        // at index 1, index 1 is used.
        val videoTrackFormat = (0 until extractor.trackCount)
            .map { index -> extractor.getTrackFormat(index) }
            .firstOrNull { format ->
                format
                    .getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            } ?: return LocalVideoCompatibilityProbeResult(
            isSupported = false,
            shouldFilterOut = true,
            failureReason = "missing_video_track",
            durationMs = durationMs,
            width = width,
            height = height,
            containerMime = containerMime
        )

        val videoMime = videoTrackFormat.getString(MediaFormat.KEY_MIME)
        if (videoMime.isNullOrBlank()) {
            return LocalVideoCompatibilityProbeResult(
                isSupported = false,
                shouldFilterOut = true,
                failureReason = "missing_video_mime",
                durationMs = durationMs,
                width = width,
                height = height,
                containerMime = containerMime
            )
        }

        // A null result and a thrown lookup both end up as null here, and both lead to the branch
        // below.
        val decoderName = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(videoTrackFormat)
        }.getOrNull()
        if (decoderName.isNullOrBlank()) {
            // Only this failure keeps the item (shouldFilterOut false) and records videoMime,
            // giving a reason such as "no_decoder_for_video/hevc".
            return LocalVideoCompatibilityProbeResult(
                isSupported = false,
                shouldFilterOut = false,
                failureReason = "no_decoder_for_$videoMime",
                durationMs = durationMs,
                width = width,
                height = height,
                containerMime = containerMime,
                videoMime = videoMime
            )
        }

        LocalVideoCompatibilityProbeResult(
            isSupported = true,
            shouldFilterOut = false,
            durationMs = durationMs,
            width = width,
            height = height,
            containerMime = containerMime,
            videoMime = videoMime,
            decoderName = decoderName
        )
    } catch (throwable: Throwable) {
        // Metadata is left out because the throw may come before it was read, and the exception's
        // class name stands in for a null or blank message.
        LocalVideoCompatibilityProbeResult(
            isSupported = false,
            shouldFilterOut = true,
            failureReason = throwable.message?.takeIf { it.isNotBlank() } ?: throwable::class.java.simpleName,
            containerMime = containerMime
        )
    } finally {
        // Each release is guarded separately, so if the extractor fails to release, the retriever
        // is still released.
        runCatching { extractor.release() }
        runCatching { retriever.release() }
    }
}
