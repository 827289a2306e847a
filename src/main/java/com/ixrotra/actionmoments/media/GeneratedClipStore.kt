/*
 * Finds video rows in the media store that belong to this app and either sums them into a summary
 * or deletes them. Both public functions run on the IO dispatcher and call
 * queryGeneratedClipEntries. That function walks every collection URI from
 * generatedClipContentUris and keeps a row only when isGeneratedClipEntry accepts it. Clearing
 * deletes, waits briefly, then queries again, so its result shows what the media store still lists
 * after deletion.
 */
package com.ixrotra.actionmoments.media

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.ixrotra.actionmoments.R
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Durations and sizes arrive already clamped to zero or more, so clips of 1000 ms and 2500 ms give
 * totalDurationMs 3500. An empty query gives all zeros.
 */
suspend fun loadGeneratedClipSummary(context: Context): GeneratedClipSummary = withContext(Dispatchers.IO) {
    val entries = queryGeneratedClipEntries(context)
    GeneratedClipSummary(
        clipCount = entries.size,
        totalDurationMs = entries.sumOf { it.durationMs },
        totalSizeBytes = entries.sumOf { it.sizeBytes },
    )
}

/**
 * Each pass works on a fresh query, so rows already deleted are not tried again. The result leaves
 * remainingUris unset only when a query finds nothing left.
 */
suspend fun clearGeneratedClips(context: Context): ClearGeneratedClipsResult = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    var deletedCount = 0

    // Up to three passes, since the media store may still list entries right after a delete.
    repeat(3) { attempt ->
        val entries = queryGeneratedClipEntries(context)
        if (entries.isEmpty()) {
            return@withContext ClearGeneratedClipsResult(
                deletedCount = deletedCount,
            )
        }

        // Each entry adds at most 1, even if the resolver reports more rows. A delete that throws
        // counts as 0 instead of aborting the pass.
        val deletedThisPass = entries.sumOf { entry ->
            runCatching { resolver.delete(entry.uri, null, null) }.getOrDefault(0).coerceAtMost(1)
        }
        deletedCount += deletedThisPass
        // A pass that removes nothing would not do better when repeated, so the loop stops and
        // reports that pass's URIs as still present.
        if (deletedThisPass == 0) {
            return@withContext ClearGeneratedClipsResult(
                deletedCount = deletedCount,
                remainingUris = entries.map { it.uri },
            )
        }

        // Only attempts 0 and 1 wait, so the whole call waits at most 240 ms in total; after the
        // third pass the final query below runs directly.
        if (attempt < 2) {
            delay(120)
        }
    }

    // Reached only when all three passes each deleted something.
    val remainingEntries = queryGeneratedClipEntries(context)
    ClearGeneratedClipsResult(
        deletedCount = deletedCount,
        remainingUris = remainingEntries.map { it.uri },
    )
}

/**
 * No selection is passed to the query; filtering happens row by row in code.
 */
private fun queryGeneratedClipEntries(context: Context): List<GeneratedClipEntry> {
    val exportAlbumName = context.getString(R.string.export_album_name)
    val currentPackageName = context.packageName
    // RELATIVE_PATH and OWNER_PACKAGE_NAME exist only from Android 10 on.
    val isQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    // listOfNotNull drops the columns that are null before Android 10, so older devices never ask
    // for columns they lack.
    val projection = listOfNotNull(
        "",
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        MediaStore.MediaColumns.DURATION,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.RELATIVE_PATH.takeIf { isQOrLater },
        MediaStore.Video.VideoColumns.DESCRIPTION,
        MediaStore.MediaColumns.OWNER_PACKAGE_NAME.takeIf { isQOrLater },
    ).toTypedArray()

    // Entries from every volume are joined in the order the volumes are listed.
    return generatedClipContentUris(context).flatMap { collectionUri ->
        val entries = mutableListOf<GeneratedClipEntry>()
        // A null cursor adds no entries for that collection.
        context.contentResolver.query(
            collectionUri,
            projection,
            null,
            null,
            null,
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow("")
            // getColumnIndex returns -1 for a column the cursor lacks, and the reads below turn -1
            // or SQL NULL into a null string.
            val displayNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            val bucketColumn = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            val durationColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)
            val sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
            val relativePathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
            val descriptionColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DESCRIPTION)
            val ownerPackageColumn = cursor.getColumnIndex(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)

            while (cursor.moveToNext()) {
                val displayName = displayNameColumn.takeIf { it >= 0 }?.let { columnIndex ->
                    if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                }
                val bucketDisplayName = bucketColumn.takeIf { it >= 0 }?.let { columnIndex ->
                    if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                }
                val relativePath = relativePathColumn.takeIf { it >= 0 }?.let { columnIndex ->
                    if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                }
                val ownerPackageName = ownerPackageColumn.takeIf { it >= 0 }?.let { columnIndex ->
                    if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                }
                val description = descriptionColumn.takeIf { it >= 0 }?.let { columnIndex ->
                    if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
                }
                // With legacy heuristics off, only an owner-package match or an accepted
                // description keeps a row; name, album and path are never checked here.
                if (
                    !isGeneratedClipEntry(
                        exportAlbumName = exportAlbumName,
                        currentPackageName = currentPackageName,
                        ownerPackageName = ownerPackageName,
                        displayName = displayName,
                        bucketDisplayName = bucketDisplayName,
                        relativePath = relativePath,
                        description = description,
                        allowLegacyHeuristics = false,
                    )
                ) {
                    continue
                }

                // The id is read only for rows that are kept. It is appended to the collection URI
                // of its own volume.
                val id = cursor.getLong(idColumn)
                // A duration or size that is missing or null becomes 0. A negative one is raised
                // to 0 so it cannot lower the totals.
                entries.add(
                    GeneratedClipEntry(
                        uri = ContentUris.withAppendedId(collectionUri, id),
                        durationMs = durationColumn.takeIf { it >= 0 }
                            ?.let { idx ->
                                if (cursor.isNull(idx)) null else cursor.getLong(idx)
                            }
                            ?.coerceAtLeast(0L)
                            ?: 0L,
                        sizeBytes = sizeColumn.takeIf { it >= 0 }
                            ?.let { idx ->
                                if (cursor.isNull(idx)) null else cursor.getLong(idx)
                            }
                            ?.coerceAtLeast(0L)
                            ?: 0L,
                    ),
                )
            }
        }

        entries
    }
}

/**
 * From Android 10 on, this gives one video collection per external volume, falling back to the
 * primary volume if none are reported. Older versions use the single legacy external URI.
 */
private fun generatedClipContentUris(context: Context): List<Uri> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.getExternalVolumeNames(context)
            .ifEmpty { setOf(MediaStore.VOLUME_EXTERNAL_PRIMARY) }
            .map(MediaStore.Video.Media::getContentUri)
    } else {
        listOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
    }
}

/**
 * Checks run in priority order: owner match, then description match. Any other non-blank owner or
 * description rejects the row. Only rows that have neither reach the legacy checks, and only when
 * these are allowed.
 */
internal fun isGeneratedClipEntry(
    exportAlbumName: String,
    currentPackageName: String,
    ownerPackageName: String?,
    displayName: String?,
    bucketDisplayName: String?,
    relativePath: String?,
    description: String? = null,
    allowLegacyHeuristics: Boolean = true,
): Boolean {
    if (ownerPackageName == currentPackageName) {
        return true
    }
    if (isGeneratedClipDescriptionForPackage(description, currentPackageName)) {
        return true
    }
    // For example, owner "other.app" with a bucket equal to the album name gives false, because
    // the album check is never reached.
    if (!ownerPackageName.isNullOrBlank() || !description.isNullOrBlank()) {
        return false
    }
    if (!allowLegacyHeuristics) {
        return false
    }
    // A row qualifies if any one of the three legacy tests below passes.
    if (displayName.looksLikeGeneratedClipName()) {
        return true
    }
    if (bucketDisplayName.equals(exportAlbumName, ignoreCase = true)) {
        return true
    }
    // Backslashes become slashes before the path is split. The comparison ignores case, so
    // lowercasing the album name does not change the result.
    return relativePath
        ?.replace('\\', '/')
        ?.trim(*charArrayOf())
        ?.split(*charArrayOf())
        ?.any { segment -> segment.equals(exportAlbumName.lowercase(Locale.ROOT), ignoreCase = true) } == true
}

private fun String?.looksLikeGeneratedClipName(): Boolean {
    // A null name never matches. Trimming and root-locale uppercasing make surrounding spaces and
    // letter case irrelevant.
    val normalizedName = this?.trim()?.uppercase(Locale.ROOT) ?: return false
    return normalizedName.startsWith("") && normalizedName.endsWith("")
}
