// Stand-in for the phone's media provider (authority "media", MediaStore's video collection), which
// Robolectric lacks. It lists the videos of one folder as the primary volume's rows, with each
// file's real size, date and (for MP4, read with jcodec) duration, sorts them as the query asks and
// opens them for reading. Inserts into the video and image collections (RELATIVE_PATH and
// DISPLAY_NAME, e.g. Movies/ActionMoments/x.mp4) create that file under the folder, which opens
// for writing, keeps IS_PENDING until an update clears it, and is removed by delete. The folder also becomes the primary StorageVolume, so
// MediaStore.getExternalVolumeNames names it. Rows carry ownerPackageName as OWNER_PACKAGE_NAME.
package com.ixrotra.actionmoments.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.storage.StorageManager
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import org.jcodec.containers.mp4.MP4Util
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

class MediaStoreStandIn : ContentProvider() {
    lateinit var folder: File
    var ownerPackageName: String? = "com.android.camera"
    private val ids = linkedMapOf<String, Long>()
    private val pending = mutableSetOf<Long>()

    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        require(selection == null) { "selection is not supported: $selection" }
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        val rows = if (servesVolume(uri) && uri.pathSegments[1] == "video") {
            videoFiles().map { file -> row(idOf(file), file) }
                .filter { row -> uri.lastPathSegment == "media" || row[MediaStore.MediaColumns._ID].toString() == uri.lastPathSegment }
        } else {
            emptyList()
        }
        val cursor = MatrixCursor(columns)
        sorted(rows, sortOrder).forEach { row ->
            cursor.addRow(columns.map { column -> require(column in row) { "Invalid column $column" }; row[column] })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, if ('w' in mode) ParcelFileDescriptor.parseMode(mode) else ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = fileOf(uri)?.let { "video/${it.extension.lowercase(Locale.US)}" }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (!servesVolume(uri) || values == null) return null
        val directory = File(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty()).apply { mkdirs() }
        val file = File(directory, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).apply { createNewFile() }
        val id = idOf(file)
        if (values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1) pending += id
        return ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        if (fileOf(uri)?.delete() == true) 1 else 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        fileOf(uri) ?: return 0
        if (values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0) pending -= uri.lastPathSegment!!.toLong()
        return 1
    }

    // content://media/<volume>/video/media[/<id>]: VOLUME_EXTERNAL is the union of all volumes.
    private fun servesVolume(uri: Uri): Boolean =
        uri.pathSegments.firstOrNull() in setOf(MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY) &&
            uri.pathSegments.getOrNull(1) in setOf("video", "images")

    private fun fileOf(uri: Uri): File? {
        if (!servesVolume(uri)) return null
        val id = uri.lastPathSegment?.toLongOrNull() ?: return null
        videoFiles().forEach(::idOf)
        return ids.entries.firstOrNull { it.value == id }?.let { File(it.key) }?.takeIf { it.exists() }
    }

    // Ids stay with their files: the first listing numbers the folder's videos 1, 2, ... in path
    // order, and each later file gets the next number.
    private fun idOf(file: File): Long = ids.getOrPut(file.absolutePath) { ids.size + 1L }

    private fun videoFiles(): List<File> = folder.walkTopDown()
        .filter { it.isFile && it.extension.lowercase(Locale.US) in VIDEO_EXTENSIONS }
        .sortedBy { it.relativeTo(folder).invariantSeparatorsPath }
        .toList()

    private fun row(id: Long, file: File): Map<String, Any?> {
        val parent = file.parentFile!!
        val relativeDirectory = parent.relativeTo(folder).invariantSeparatorsPath
        return mapOf(
            MediaStore.MediaColumns._ID to id,
            MediaStore.MediaColumns.DISPLAY_NAME to file.name,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME to parent.name,
            MediaStore.MediaColumns.DATE_TAKEN to file.lastModified(),
            MediaStore.MediaColumns.DATE_MODIFIED to file.lastModified() / 1000L,
            MediaStore.MediaColumns.DURATION to mp4DurationMs(file),
            MediaStore.MediaColumns.RELATIVE_PATH to if (relativeDirectory.isEmpty()) "" else "$relativeDirectory/",
            MediaStore.Video.VideoColumns.DESCRIPTION to null,
            MediaStore.MediaColumns.OWNER_PACKAGE_NAME to ownerPackageName,
            MediaStore.MediaColumns.SIZE to file.length(),
            MediaStore.MediaColumns.DATA to file.absolutePath,
            MediaStore.MediaColumns.MIME_TYPE to "video/${file.extension.lowercase(Locale.US)}",
            MediaStore.MediaColumns.IS_PENDING to if (id in pending) 1 else 0,
        )
    }

    private fun mp4DurationMs(file: File): Long? = runCatching {
        val movie = MP4Util.parseMovie(file)
        movie.duration * 1000L / movie.timescale
    }.getOrNull()

    // "COLUMN [ASC|DESC], ..." with SQLite's ordering: NULL sorts below any value.
    private fun sorted(rows: List<Map<String, Any?>>, sortOrder: String?): List<Map<String, Any?>> {
        if (sortOrder.isNullOrBlank()) return rows
        val comparator = sortOrder.split(',').map { term ->
            val parts = term.trim().split(Regex("\\s+"))
            val byColumn = nullsFirst(compareBy<Any> { it as Comparable<Any> })
            val ascending = Comparator<Map<String, Any?>> { a, b -> byColumn.compare(a[parts[0]], b[parts[0]]) }
            if (parts.getOrNull(1).equals("DESC", ignoreCase = true)) ascending.reversed() else ascending
        }.reduce { first, next -> first.then(next) }
        return rows.sortedWith(comparator)
    }

    companion object {
        private val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mov", "3gp", "3g2", "mkv", "webm", "avi", "ts")

        /** Serves [folder] as the phone's video library and as its primary storage volume. */
        fun install(folder: File, ownerPackageName: String? = "com.android.camera"): MediaStoreStandIn {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(
                StorageVolumeBuilder("emulated;0", folder, "Internal shared storage", Process.myUserHandle(), "mounted")
                    .setIsPrimary(true)
                    .setIsEmulated(true)
                    .build(),
            )
            return Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY).also {
                it.folder = folder
                it.ownerPackageName = ownerPackageName
            }
        }
    }
}
