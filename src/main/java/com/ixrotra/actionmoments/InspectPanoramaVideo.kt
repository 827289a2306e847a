/*
 * Decides whether a video is a 360° panorama by searching the raw bytes of its MP4 moov box for
 * spherical box names and XMP strings, and reads its width and height separately through
 * MediaMetadataRetriever. readMoovBox walks the top-level boxes on one forward stream and keeps
 * only the moov payload in memory, which is capped by MAX_MOOV_BYTES. When the stream cannot be
 * opened, moov is missing or too large, or parsing stops early, the searched text is empty and the
 * result is a non-panorama carrying whatever dimensions could be read.
 */
package com.ixrotra.actionmoments

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.ixrotra.actionmoments.processing.setDataSourceCompat
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.nio.charset.StandardCharsets

/**
 * The cap on the moov payload read into memory is 32 MiB; a larger moov yields no markers at all.
 */
private const val MAX_MOOV_BYTES = 32 * 1024 * 1024

/**
 * Reads a video's panorama metadata: the spherical boxes (sv3d, st3d, equi) and the spherical XMP
 * (GSpherical, ProjectionType) of its moov box, and its frame size. A video counts as a panorama
 * when any spherical marker is present; only equirectangular projection is known.
 */
fun inspectPanoramaVideo(context: Context, uri: Uri): PanoramaVideoInfo {
    val moov = context.contentResolver.openInputStream(uri)?.use { readMoovBox(it) }
    // ISO-8859-1 maps each byte to exactly one char, so ASCII box types and XMP tags can be found
    // with contains and no decoding errors.
    val text = moov?.let { String(it, StandardCharsets.ISO_8859_1) }.orEmpty()
    val markers = PanoramaMetadataMarkers(
        hasSv3d = text.contains("sv3d"),
        hasSt3d = text.contains("st3d"),
        hasEqui = text.contains("equi"),
        hasGspherical = text.contains("GSpherical", ignoreCase = true),
        hasProjectionType = text.contains("ProjectionType>equirectangular", ignoreCase = true)
    )
    // st3d on its own is recorded in the markers but does not make the video a panorama.
    val isPanorama = markers.hasSv3d || markers.hasEqui || markers.hasGspherical || markers.hasProjectionType
    return PanoramaVideoInfo(
        isPanorama = isPanorama,
        projectionType = if (isPanorama) PanoramaProjectionType.EQUIRECTANGULAR else null,
        dimensions = readDimensions(context, uri),
        metadataMarkers = markers
    )
}

// Walks the top-level boxes and returns the moov box's bytes, skipping mdat and the rest.
private fun readMoovBox(stream: InputStream): ByteArray? {
    val input = DataInputStream(stream.buffered())
    try {
        while (true) {
            // Box sizes are unsigned 32-bit values, and the mask keeps sizes above 2 GiB positive.
            // A size of 1 means a 64-bit size follows the type, so the header is 16 bytes; a size
            // of 0 means the box runs to the end of the file.
            val size32 = input.readInt().toLong() and 0xFFFFFFFFL
            val type = ByteArray(4).also { input.readFully(it) }.toString(StandardCharsets.ISO_8859_1)
            val headerSize = if (size32 == 1L) 16L else 8L
            val size = when (size32) {
                1L -> input.readLong()
                0L -> Long.MAX_VALUE
                else -> size32
            }
            // For example, an ftyp box of size 32 has an 8-byte header, so 24 content bytes are
            // skipped.
            val contentSize = size - headerSize
            if (type == "moov") {
                // A moov over the cap is abandoned rather than allocated; this check also keeps
                // the toInt below within Int range.
                if (contentSize > MAX_MOOV_BYTES) return null
                return ByteArray(contentSize.toInt()).also { input.readFully(it) }
            }
            // A size smaller than its own header, or a non-moov box that runs to the end of the
            // file, leaves no room for a moov after it, so the walk ends.
            if (contentSize < 0 || size == Long.MAX_VALUE) return null
            var remaining = contentSize
            while (remaining > 0) {
                val skipped = input.skip(remaining)
                // skip can return 0 at the end of the stream; treating that as failure stops the
                // loop from spinning forever.
                if (skipped <= 0) return null
                remaining -= skipped
            }
        }
    } catch (_: EOFException) {
        // Running out of bytes in the middle of a header means no moov box was found.
        return null
    }
}

private fun readDimensions(context: Context, uri: Uri): PanoramaDimensions? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSourceCompat(context, uri)
        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
        if (width != null && height != null) PanoramaDimensions(width, height) else null
    } catch (_: Exception) {
        null
    } finally {
        // Wrapping release keeps an error while releasing from replacing the dimensions or null
        // already chosen.
        runCatching { retriever.release() }
    }
}
