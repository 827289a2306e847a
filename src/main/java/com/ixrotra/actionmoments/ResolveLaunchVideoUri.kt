package com.ixrotra.actionmoments

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import com.ixrotra.actionmoments.processing.isRemoteMediaUri

/**
 * The video a launch request points at: its URI when that can be opened (a camera's http URI is
 * taken as it is), else a library video of the requested name; null when neither is found.
 */
internal fun MainActivity.resolveLaunchVideoUri(request: MainActivity.LaunchAnalysisRequest): Uri? {
    request.videoUri?.let { uri ->
        if (uri.isRemoteMediaUri()) return uri
        // Opening a descriptor checks that the URI can be read now. A null descriptor or any
        // thrown error counts as unreadable and falls through to the name lookup.
        val readable = runCatching { contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false }.getOrDefault(false)
        if (readable) return uri
    }
    // Without a usable URI, a null or blank name ends the lookup with null.
    val name = request.videoName?.takeIf { it.isNotBlank() } ?: return null
    // A failed query and an empty result both give null.
    return runCatching {
        contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media._ID),
            "${MediaStore.Video.Media.DISPLAY_NAME} = ?",
            arrayOf(name),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // When several library videos share the name, the first row returned is used.
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
            } else {
                null
            }
        }
    }.getOrNull()
}
