/*
 * Extracts still frames from a video at the requested times and saves each one as a JPEG picture.
 * exportPhotoGroup uses one MediaMetadataRetriever for the whole list, decodes each frame and
 * passes it to savePhotoGroupBitmap, which names the file from the source path, the time and the
 * list position. Android Q and later write through MediaStore; older versions write a public file,
 * or an app-specific one if that fails, and then scan it.
 */
package com.ixrotra.actionmoments.processing

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportPhotoGroup(
    context: Context,
    sourceUri: Uri,
    frameRequests: List<PhotoGroupFrameRequest>,
): PhotoGroupExportResult = withContext(Dispatchers.IO) {
    // An empty list returns zero before a retriever is created, so there is nothing to release.
    if (frameRequests.isEmpty()) {
        return@withContext PhotoGroupExportResult(savedCount = 0)
    }

    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSourceCompat(context, sourceUri)
        var savedCount = 0
        // The index follows the request list, not the saved count, so a frame that does not decode
        // leaves a gap in the numbering.
        frameRequests.forEachIndexed { index, request ->
            val bitmap = readSampleBitmap(
                retriever = retriever,
                timeMs = request.timeMs,
                targetSize = PHOTO_GROUP_FRAME_SIZE_PX,
            ) ?: return@forEachIndexed

            // A failed save is swallowed so the remaining frames still export; the frame is just
            // not counted.
            runCatching {
                savePhotoGroupBitmap(
                    context = context,
                    bitmap = bitmap,
                    sourceUri = sourceUri,
                    timeMs = request.timeMs,
                    index = index,
                )
            }.onSuccess {
                savedCount += 1
            }
        }

        PhotoGroupExportResult(savedCount = savedCount)
    } finally {
        // Runs in finally so the retriever is freed even when the data source or a decode throws.
        retriever.release()
    }
}

private fun savePhotoGroupBitmap(
    context: Context,
    bitmap: Bitmap,
    sourceUri: Uri,
    timeMs: Long,
    index: Int,
) {
    val fileName = buildPhotoGroupFileName(sourceUri, timeMs, index)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + PHOTO_GROUP_DIRECTORY_NAME)
            // The pending flag hides the row while the JPEG is being written; the update below
            // clears it.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        val uri =
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("Failed to create image target")

        val outputStream =
            context.contentResolver.openOutputStream(uri) ?: error("Failed to open image target")
        outputStream.use {
            // require turns a false result from compress into an exception, which the caller
            // counts as a failed save.
            require(bitmap.compress(Bitmap.CompressFormat.JPEG, PHOTO_GROUP_JPEG_QUALITY, it))
        }

        val publishValues = ContentValues().apply {
            put(MediaStore.Images.Media.IS_PENDING, 0)
        }
        context.contentResolver.update(uri, publishValues, null, null)
        return
    }

    val publicDirectory =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PHOTO_GROUP_DIRECTORY_NAME)
            .also { it.mkdirs() }
    val publicFile = File(publicDirectory, fileName)
    // Any failure writing the public file, including compress returning false, switches to the
    // fallback directory.
    val targetFile = runCatching {
        publicFile.outputStream().use {
            require(bitmap.compress(Bitmap.CompressFormat.JPEG, PHOTO_GROUP_JPEG_QUALITY, it))
        }
        publicFile
    }.getOrElse {
        // Fall back to the app-specific pictures directory when public storage is not writable.
        val fallbackDirectory =
            File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), PHOTO_GROUP_DIRECTORY_NAME)
                .also { it.mkdirs() }
        File(fallbackDirectory, fileName).also { fallbackFile ->
            fallbackFile.outputStream().use {
                require(bitmap.compress(Bitmap.CompressFormat.JPEG, PHOTO_GROUP_JPEG_QUALITY, it))
            }
        }
    }

    // Makes the file written on the pre-Q path visible to media queries.
    MediaScannerConnection.scanFile(
        context,
        arrayOf(targetFile.absolutePath),
        arrayOf("image/jpeg"),
        null,
    )
}

private fun buildPhotoGroupFileName(
    sourceUri: Uri,
    timeMs: Long,
    index: Int,
): String {
    val sourceStem = resolvePhotoSourceStem(sourceUri)
    // Example: timeMs 65_432 with index 2 gives "0065" and "03", so the name is
    // AM_<stem>_photo_03_0065.jpg.
    val secondToken = (timeMs / 1_000L).coerceAtLeast(0L).toString().padStart(4, '0')
    val indexToken = (index + 1).toString().padStart(2, '0')
    return "AM_${sourceStem}_photo_${indexToken}_${secondToken}.jpg"
}

private fun resolvePhotoSourceStem(sourceUri: Uri): String {
    val rawName = sourceUri.path?.substringAfterLast('/') ?: "clip"
    val safeName = rawName.substringBeforeLast('.').ifBlank { "clip" }
    // Example: "My Clip.final.mp4" becomes "My_Clip_final"; the stem is capped at 36 characters
    // and falls back to "clip" when empty.
    return safeName.replace(Regex("[^A-Za-z0-9_-]+"), "_").trim('_').take(36).ifBlank { "clip" }
}

private const val PHOTO_GROUP_DIRECTORY_NAME = "ActionMoments/PhotoGroups"
private const val PHOTO_GROUP_FRAME_SIZE_PX = 1440
private const val PHOTO_GROUP_JPEG_QUALITY = 92
