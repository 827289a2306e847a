/*
 * Builds the display labels shown for the selected source video, plus shared formatters for sizes,
 * transfer rates and durations. Remote camera videos take their labels from the camera item or
 * from a cached local file. Local videos take theirs from file attributes or a MediaStore query.
 * Each label falls back to an empty string when its data is missing.
 */
package com.ixrotra.actionmoments

import android.database.Cursor
import android.net.Uri
import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.processing.isRemoteMediaUri
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun MainActivity.buildSelectedSourceVideoInfo(
    videoUri: Uri?,
    remoteVideo: CameraVideoItem?,
    currentDurationMs: Long,
    formatMs: (Long) -> String,
): SelectedSourceVideoInfo {
    // With no video selected, every label is empty.
    if (videoUri == null) {
        return SelectedSourceVideoInfo("", "", "", "", "")
    }
    // A video counts as remote if a camera item is supplied or the URI itself is remote.
    val isRemote = remoteVideo != null || videoUri.isRemoteMediaUri()
    // A non-positive duration reported by the camera is treated as unknown.
    val remoteDurationMs = remoteVideo?.durationMs?.takeIf { it > 0L }
    val durationLabel = when {
        // A known current duration takes priority over any metadata duration.
        currentDurationMs > 0L -> formatMs(currentDurationMs)
        remoteDurationMs != null -> formatMs(remoteDurationMs)
        else -> ""
    }
    return if (isRemote) {
        // A preformatted camera label is preferred; otherwise the epoch time is formatted, and the
        // result is empty if neither exists.
        val capturedAtLabel = remoteVideo?.capturedAtLabel
            ?: remoteVideo?.capturedAtEpochMs?.let(::formatVideoCapturedAt).orEmpty()
        // A remote video cached on disk as a plain path or file URI supplies its real name and
        // size.
        val cachedFile = resolveDirectFile(videoUri)
        val fileName = cachedFile?.name ?: videoUri.lastPathSegment ?: remoteVideo?.displayName
        // The cached file's length is used when positive; otherwise the camera-reported size is
        // used.
        SelectedSourceVideoInfo(
            sourceLabel = getString(R.string.source_label_camera),
            durationLabel = durationLabel,
            dateLabel = capturedAtLabel.toMediaInfoDateLabel(),
            typeLabel = inferMediaTypeLabel(fileName),
            sizeLabel = cachedFile?.length()?.takeIf { it > 0L }?.let(::formatFileSize)
                ?: remoteVideo?.fileSizeBytes?.let(::formatFileSize).orEmpty(),
        )
    } else {
        val metadata = readLocalVideoMetadata(videoUri)
        SelectedSourceVideoInfo(
            sourceLabel = getString(R.string.source_label_local),
            durationLabel = durationLabel.ifBlank {
                metadata.durationMs?.takeIf { it > 0L }?.let(formatMs) ?: ""
            },
            dateLabel = metadata.capturedAtEpochMs
                ?.let(::formatVideoCapturedAt)
                ?.toMediaInfoDateLabel()
                .orEmpty(),
            typeLabel = inferMediaTypeLabel(videoUri.lastPathSegment),
            sizeLabel = metadata.fileSizeBytes?.let(::formatFileSize).orEmpty(),
        )
    }
}

/**
 * Keeps only the date part, e.g. "yyyy-MM-dd HH:mm" and "yyyy-MM-ddTHH:mm" both become
 * "yyyy-MM-dd".
 */
private fun String.toMediaInfoDateLabel(): String = trim().substringBefore(" ").substringBefore("T")

private fun resolveDirectFile(uri: Uri): File? {
    val path = uri.path ?: return null
    val scheme = uri.scheme
    // Only scheme-less or file URIs are read as paths; content URIs return null.
    if (scheme != null && scheme != "file") return null
    // Returns null for a missing path or a directory.
    return File(path).takeIf { it.exists() && it.isFile }
}

internal fun inferMediaTypeLabel(name: String?): String {
    val fileName = name?.uppercase(Locale.US).orEmpty()
    return when {
        fileName.isBlank() -> ""
        // "LRV" anywhere in the name wins over the suffix, e.g. "CLIP_LRV.MP4" yields "LRV".
        fileName.contains("LRV") || fileName.endsWith(".LRV") -> "LRV"
        fileName.endsWith(".MP4") -> "MP4"
        else -> ""
    }
}

private fun MainActivity.readLocalVideoMetadata(uri: Uri): LocalVideoMetadata {
    // Direct files use their modification time as the capture time.
    resolveDirectFile(uri)?.let { file ->
        return LocalVideoMetadata(
            capturedAtEpochMs = file.lastModified().takeIf { it > 0L },
            durationMs = null,
            fileSizeBytes = file.length().takeIf { it > 0L },
        )
    }
    // A failed query or a null cursor both yield all-null metadata instead of an exception.
    return runCatching {
        contentResolver.query(
            uri,
            arrayOf(
                android.provider.MediaStore.Video.Media.DATE_TAKEN,
                android.provider.MediaStore.Video.Media.DATE_MODIFIED,
                android.provider.MediaStore.Video.Media.DURATION,
                android.provider.MediaStore.Video.Media.SIZE,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) {
                LocalVideoMetadata(null, null, null)
            } else {
                // DATE_TAKEN, already in milliseconds, is preferred; DATE_MODIFIED is used only
                // when DATE_TAKEN is absent or null.
                LocalVideoMetadata(
                    // DATE_MODIFIED is stored in seconds
                    capturedAtEpochMs = cursor.getLongOrNull(android.provider.MediaStore.Video.Media.DATE_TAKEN)
                        ?: cursor.getLongOrNull(android.provider.MediaStore.Video.Media.DATE_MODIFIED)?.times(1_000L),
                    durationMs = cursor.getLongOrNull(android.provider.MediaStore.Video.Media.DURATION),
                    fileSizeBytes = cursor.getLongOrNull(android.provider.MediaStore.Video.Media.SIZE),
                )
            }
        }
    }.getOrNull() ?: LocalVideoMetadata(null, null, null)
}

private fun Cursor.getLongOrNull(columnName: String): Long? {
    val index = getColumnIndex(columnName)
    // A missing column (index -1) or an SQL NULL gives null rather than 0.
    if (index < 0 || isNull(index)) return null
    return getLong(index)
}

internal fun formatFileSize(bytes: Long): String {
    // Zero or negative sizes produce an empty label.
    if (bytes <= 0L) return ""
    val kb = 1024.0
    val mb = kb * 1024.0
    val gb = mb * 1024.0
    // Uses 1024-based units, e.g. 1572864 bytes gives "1.5 MB" and 2048 gives "2 KB". The decimal
    // separator follows the default locale.
    return when {
        bytes >= gb -> String.format(Locale.getDefault(), "%.1f GB", bytes / gb)
        bytes >= mb -> String.format(Locale.getDefault(), "%.1f MB", bytes / mb)
        bytes >= kb -> String.format(Locale.getDefault(), "%.0f KB", bytes / kb)
        else -> "$bytes B"
    }
}

internal fun formatBytesPerSecond(bytesPerSecond: Long): String {
    if (bytesPerSecond <= 0L) return ""
    val kb = 1024.0
    val mb = kb * 1024.0
    // Uses the same thresholds without a GB step, e.g. 5242880 gives "5.0 MB/s".
    return when {
        bytesPerSecond >= mb -> String.format(Locale.getDefault(), "%.1f MB/s", bytesPerSecond / mb)
        bytesPerSecond >= kb -> String.format(Locale.getDefault(), "%.0f KB/s", bytesPerSecond / kb)
        else -> "$bytesPerSecond B/s"
    }
}

internal fun formatMs(ms: Long): String {
    // Negative values clamp to zero and milliseconds are truncated, e.g. 125500 gives "02:05".
    // Minutes never roll over into hours, so 3725000 gives "62:05".
    val total = ms.coerceAtLeast(0L) / 1000
    return String.format("%02d:%02d", total / 60, total % 60)
}
