/*
 * Builds the local and USB video lists from three sources: MediaStore queries per storage volume,
 * a file system walk of USB volume roots, and a Storage Access Framework walk of a granted USB
 * tree. The MediaStore pass splits rows into local and USB buckets, each capped at
 * MAX_ITEMS_PER_BUCKET. The file system pass then tops up the USB bucket with files whose
 * name-and-size (or name-and-time) key is not already present. The USB-only load first asks the
 * media scanner to rescan USB paths, waiting a bounded time, so its query sees fresh rows. Results
 * are sorted newest first, with undated items last.
 */
package com.ixrotra.actionmoments.media

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.camera.CameraVideoItem
import com.ixrotra.actionmoments.formatVideoCapturedAt
import com.ixrotra.actionmoments.util.FileLog
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Cap on each bucket; local and USB videos are counted separately, so a full load returns up to
 * 120 of each.
 */
private const val MAX_ITEMS_PER_BUCKET = 120
/**
 * Longest wait for the media scanner to report every submitted path before the USB-only load goes
 * on without it.
 */
private const val MEDIA_RESCAN_TIMEOUT_MS = 4_000L
/**
 * Caps the paths taken from each USB volume's file system walk for a rescan; paths read from
 * MediaStore are not limited by this.
 */
private const val MEDIA_RESCAN_MAX_PATHS_PER_VOLUME = 2_000
/**
 * The file system walk keeps three candidates per free slot, leaving room for files later dropped
 * as duplicates, generated clips or failed probes; 40 free slots give 120 candidates.
 */
private const val USB_FILE_DISCOVERY_MULTIPLIER = 3

/**
 * From Android 13 on, video reads need READ_MEDIA_VIDEO; earlier releases use
 * READ_EXTERNAL_STORAGE.
 */
fun requiredPhoneVideoPermissions(): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}

/**
 * True only when every permission from requiredPhoneVideoPermissions is granted; both branches of
 * that list hold a single entry.
 */
fun hasPhoneVideoReadAccess(context: Context): Boolean {
    return requiredPhoneVideoPermissions().all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Key for the set of attached USB volumes, or null when none is attached; toUsbCacheKey shows how
 * it is built.
 */
fun resolveUsbVideoLibraryCacheKey(context: Context): String? {
    val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
    return toUsbCacheKey(resolveUsbStorageVolumes(storageManager), context)
}

/**
 * Picker start location at the root of the first USB volume with a non-blank uuid, given as a
 * document id of the uuid followed by a colon in the external storage documents provider. Null
 * when no such volume exists or building the Uri throws.
 */
fun resolveUsbVolumeInitialPickerUri(context: Context): Uri? {
    val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
    val usbVolume = resolveUsbStorageVolumes(storageManager).firstNotNullOfOrNull { volume ->
        volume.uuid?.takeIf { it.isNotBlank() }
    } ?: return null
    return runCatching {
        DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "$usbVolume:"
        )
    }.getOrNull()
}

/**
 * Full load on the IO dispatcher: MediaStore rows for the main volume and the matched USB volumes
 * are split into buckets, the USB bucket is topped up from the volume roots on disk, and both
 * lists are sorted. Unlike loadUsbVideoLibrary, it triggers no media rescan.
 */
suspend fun loadPhoneVideoLibrary(context: Context): PhoneVideoLibrary = withContext(Dispatchers.IO) {
    val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
    val usbVolumes = resolveUsbStorageVolumes(storageManager)
    FileLog.d(
        "PhoneVideoLibrary",
        "load start removableVolumes=${usbVolumes.joinToString { volume -> volume.getDescription(context) ?: volume.uuid.orEmpty() }}"
    )
    val volumeNames = resolveAvailableVideoVolumeNames(context, usbVolumes)
    FileLog.d(
        "PhoneVideoLibrary",
        "load volumes mediaStore=${volumeNames.joinToString()} usbCacheKey=${toUsbCacheKey(usbVolumes, context) ?: "none"}"
    )
    // Here USB classification goes through isUsbVolume, checked against the storage manager's
    // volumes.
    val initialBuckets = collectPhoneVideoBuckets(
        volumeNames = volumeNames,
        maxItemsPerBucket = MAX_ITEMS_PER_BUCKET,
        isUsbVolume = { volumeName -> isUsbVolume(volumeName, storageManager) },
        queryVideos = { volumeName, usbVolume, remainingCapacity ->
            queryVideosForVolume(
                context = context,
                volumeName = volumeName,
                isUsbVolume = usbVolume,
                remainingCapacity = remainingCapacity
            )
        },
        onVolumeQueryFailed = { volumeName, throwable ->
            FileLog.w(
                tag = "PhoneVideoLibrary",
                message = "query volume failed volume=$volumeName reason=${throwable.message ?: throwable.javaClass.simpleName}",
                t = throwable
            )
        }
    )
    FileLog.d(
        "PhoneVideoLibrary",
        "load buckets local=${initialBuckets.localVideos.size} usb=${initialBuckets.usbVideos.size} localHead=${summarizeVideoItems(initialBuckets.localVideos)} usbHead=${summarizeVideoItems(initialBuckets.usbVideos)}"
    )
    // Only the USB bucket is supplemented. This runs after the MediaStore pass, so MediaStore
    // items are kept and file system copies with the same merge key are dropped.
    val supplementedUsbVideos = supplementUsbVideosFromStorageVolumes(
        context = context,
        volumes = usbVolumes,
        existingVideos = initialBuckets.usbVideos,
        maxItems = MAX_ITEMS_PER_BUCKET
    )
    FileLog.d(
        "PhoneVideoLibrary",
        "load final usb=${supplementedUsbVideos.size} supplemented=${(supplementedUsbVideos.size - initialBuckets.usbVideos.size).coerceAtLeast(0)} usbHead=${summarizeVideoItems(supplementedUsbVideos)}"
    )
    // A missing capture time sorts as Long.MIN_VALUE, which places it below every real time.
    PhoneVideoLibrary(
        localVideos = initialBuckets.localVideos.sortedByDescending { it.capturedAtEpochMs ?: Long.MIN_VALUE },
        usbVideos = supplementedUsbVideos.sortedByDescending { it.capturedAtEpochMs ?: Long.MIN_VALUE },
        usbDeviceLabel = toUsbDeviceLabel(usbVolumes, context)
    )
}

/**
 * USB-only load: with no removable non-primary volume it returns an empty library with a null
 * label. Otherwise it rescans USB paths, queries only non-primary MediaStore volumes and tops up
 * from disk, leaving localVideos empty.
 */
suspend fun loadUsbVideoLibrary(context: Context): PhoneVideoLibrary = withContext(Dispatchers.IO) {
    val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
    val usbVolumes = resolveUsbStorageVolumes(storageManager)
    val usbDeviceLabel = toUsbDeviceLabel(usbVolumes, context)
    if (usbVolumes.isEmpty()) {
        FileLog.d("PhoneVideoLibrary", "load usb-only skipped removableVolumes=none")
        return@withContext PhoneVideoLibrary(usbDeviceLabel = null)
    }
    // The rescan runs before the query so files the scanner has just indexed appear in the
    // MediaStore results. It returns once all paths are reported or after MEDIA_RESCAN_TIMEOUT_MS.
    triggerUsbMediaRescan(context, usbVolumes)
    val volumeNames = resolveAvailableUsbVolumeNames(context, usbVolumes)
    FileLog.d(
        "PhoneVideoLibrary",
        "load usb-only start removableVolumes=${usbVolumes.joinToString { volume -> volume.getDescription(context) ?: volume.uuid.orEmpty() }} mediaStore=${volumeNames.joinToString()}"
    )
    // Every name here already excludes the main volume, so the lambda below sends each queried
    // volume to the USB bucket.
    val initialBuckets = collectPhoneVideoBuckets(
        volumeNames = volumeNames,
        maxItemsPerBucket = MAX_ITEMS_PER_BUCKET,
        isUsbVolume = { volumeName -> volumeName != MediaStore.VOLUME_EXTERNAL_PRIMARY },
        queryVideos = { volumeName, usbVolume, remainingCapacity ->
            queryVideosForVolume(
                context = context,
                volumeName = volumeName,
                isUsbVolume = usbVolume,
                remainingCapacity = remainingCapacity
            )
        },
        onVolumeQueryFailed = { volumeName, throwable ->
            FileLog.w(
                tag = "PhoneVideoLibrary",
                message = "usb-only query volume failed volume=$volumeName reason=${throwable.message ?: throwable.javaClass.simpleName}",
                t = throwable
            )
        }
    )
    val supplementedUsbVideos = supplementUsbVideosFromStorageVolumes(
        context = context,
        volumes = usbVolumes,
        existingVideos = initialBuckets.usbVideos,
        maxItems = MAX_ITEMS_PER_BUCKET
    )
    FileLog.d(
        "PhoneVideoLibrary",
        "load usb-only final usb=${supplementedUsbVideos.size} supplemented=${(supplementedUsbVideos.size - initialBuckets.usbVideos.size).coerceAtLeast(0)} usbHead=${summarizeVideoItems(supplementedUsbVideos)}"
    )
    PhoneVideoLibrary(
        localVideos = emptyList(),
        usbVideos = supplementedUsbVideos.sortedByDescending { it.capturedAtEpochMs ?: Long.MIN_VALUE },
        usbDeviceLabel = usbDeviceLabel
    )
}

/**
 * Walks the granted USB document tree breadth first and lists its videos, newest first. After each
 * directory onProgress receives the running counts and the videos found so far.
 */
suspend fun loadUsbVideoLibraryFromSaf(
    context: Context,
    treeUri: Uri,
    onProgress: (progress: SafScanProgress, partialLibrary: PhoneVideoLibrary) -> Unit
): PhoneVideoLibrary = withContext(Dispatchers.IO) {
    val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
    val usbDeviceLabel = toUsbDeviceLabel(resolveUsbStorageVolumes(storageManager), context)
    val projection = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        DocumentsContract.Document.COLUMN_SIZE
    )
    // Queue of directory document ids still to list, seeded with the tree root. Subdirectories are
    // appended as they are found, so directories are visited breadth first.
    val pendingDirectories = ArrayDeque(listOf(DocumentsContract.getTreeDocumentId(treeUri)))
    val videos = mutableListOf<CameraVideoItem>()
    var dirsVisited = 0
    while (pendingDirectories.isNotEmpty()) {
        // Checks for cancellation once per directory, so a cancelled scan stops between listings.
        ensureActive()
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, pendingDirectories.removeFirst())
        // A null cursor leaves the directory without entries, but it still counts as visited.
        context.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: id, name, MIME type, last modified,
                // size. Rows missing an id or a name are skipped.
                val documentId = cursor.getString(0) ?: continue
                val displayName = cursor.getString(1) ?: continue
                val mimeType = cursor.getString(2)
                if (mimeType == DocumentsContract.Document.MIME_TYPE_DIR) {
                    pendingDirectories += documentId
                    continue
                }
                // A file is accepted when its MIME type starts with video/ or, failing that, when
                // its name has a known video extension; a null MIME type falls back to the
                // extension check.
                if (mimeType?.startsWith("video/") != true && !displayName.looksLikeVideoFile()) continue
                val uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)
                // A null or non-positive last modified time becomes null, so the item has no label
                // and sorts last; size is treated the same way.
                val capturedAtEpochMs = if (cursor.isNull(3)) null else cursor.getLong(3).takeIf { it > 0L }
                videos += CameraVideoItem(
                    id = uri.toString(),
                    displayName = displayName,
                    downloadUrl = uri.toString(),
                    capturedAtLabel = capturedAtEpochMs?.let(::formatVideoCapturedAt),
                    capturedAtEpochMs = capturedAtEpochMs,
                    fileSizeBytes = if (cursor.isNull(4)) null else cursor.getLong(4).takeIf { it > 0L }
                )
            }
        }
        dirsVisited += 1
        // Each progress report carries all videos found so far, sorted but not capped; only the
        // final result is cut to MAX_ITEMS_PER_BUCKET.
        onProgress(
            SafScanProgress(dirsVisited = dirsVisited, videosFound = videos.size),
            PhoneVideoLibrary(usbVideos = videos.sortedByDescending { it.capturedAtEpochMs ?: Long.MIN_VALUE }, usbDeviceLabel = usbDeviceLabel)
        )
    }
    FileLog.d("PhoneVideoLibrary", "saf load done tree=$treeUri dirs=$dirsVisited usb=${videos.size} usbHead=${summarizeVideoItems(videos)}")
    // The cap is applied after sorting, so the newest 120 videos are kept however deep they sat in
    // the tree.
    PhoneVideoLibrary(
        localVideos = emptyList(),
        usbVideos = videos.sortedByDescending { it.capturedAtEpochMs ?: Long.MIN_VALUE }.take(MAX_ITEMS_PER_BUCKET),
        usbDeviceLabel = usbDeviceLabel
    )
}

/**
 * Lists the MediaStore volume names to query. Before Android 10 it is only VOLUME_EXTERNAL; from
 * then on it is the main volume plus any MediaStore volume whose name matches a USB volume uuid,
 * ignoring case. Any exception falls back to the main volume alone.
 */
private fun resolveAvailableVideoVolumeNames(
    context: Context,
    usbVolumes: List<StorageVolume>
): List<String> {
    return runCatching {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            listOf(MediaStore.VOLUME_EXTERNAL)
        } else {
            // Uuids are trimmed and uppercased with Locale.US so the match against MediaStore
            // names ignores case; volumes without a uuid cannot match.
            val usbVolumeIds = usbVolumes.mapNotNull { volume ->
                volume.uuid?.trim()?.takeIf { it.isNotEmpty() }
            }.mapTo(mutableSetOf()) { volumeId ->
                volumeId.uppercase(Locale.US)
            }
            // An empty name set is replaced by the main volume. Sorting puts external_primary
            // first, because false orders before true, then the rest alphabetically: names
            // 1a2b-3c4d and external_primary with USB uuid 1A2B-3C4D give external_primary, then
            // 1a2b-3c4d.
            MediaStore.getExternalVolumeNames(context)
                .ifEmpty { setOf(MediaStore.VOLUME_EXTERNAL_PRIMARY) }
                .filterTo(linkedSetOf()) { volumeName ->
                    volumeName == MediaStore.VOLUME_EXTERNAL_PRIMARY ||
                        usbVolumeIds.contains(volumeName.uppercase(Locale.US))
                }
                .sortedWith(
                    compareBy<String> { it != MediaStore.VOLUME_EXTERNAL_PRIMARY }
                        .thenBy { it }
                )
        }
    }.getOrElse { throwable ->
        FileLog.w(
            tag = "PhoneVideoLibrary",
            message = "resolve video volumes fallback reason=${throwable.message ?: throwable.javaClass.simpleName}"
        )
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            listOf(MediaStore.VOLUME_EXTERNAL)
        } else {
            listOf(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
    }
}

/**
 * The same list without VOLUME_EXTERNAL_PRIMARY, used by the USB-only load and by its rescan.
 */
private fun resolveAvailableUsbVolumeNames(
    context: Context,
    usbVolumes: List<StorageVolume>
): List<String> {
    return resolveAvailableVideoVolumeNames(context, usbVolumes)
        .filter { volumeName -> volumeName != MediaStore.VOLUME_EXTERNAL_PRIMARY }
}

// Volumes that cannot be matched to a known storage volume are treated as USB.
internal fun isUsbVolume(volumeName: String, storageManager: StorageManager): Boolean {
    // The general and main external names are never USB. Any other name is matched, ignoring case,
    // to a storage volume uuid and takes that volume's isRemovable.
    if (volumeName == MediaStore.VOLUME_EXTERNAL || volumeName == MediaStore.VOLUME_EXTERNAL_PRIMARY) {
        return false
    }
    val normalizedVolumeId = volumeName.uppercase(Locale.US)
    return storageManager.storageVolumes.firstOrNull { volume ->
        volume.uuid?.uppercase(Locale.US) == normalizedVolumeId
    }?.isRemovable ?: true
}

/**
 * USB volumes are taken to be removable volumes that are not the primary one.
 */
private fun resolveUsbStorageVolumes(storageManager: StorageManager): List<StorageVolume> {
    return storageManager.storageVolumes.filter { volume ->
        volume.isRemovable && !volume.isPrimary
    }
}

/**
 * Label for the USB tab: null with no volumes and the generic string for several. For one volume
 * it is that volume's description, unless the description is blank or generic. USB drive gives the
 * generic string; Camera Card is kept as it is.
 */
private fun toUsbDeviceLabel(
    volumes: List<StorageVolume>,
    context: Context
): String? {
    if (volumes.isEmpty()) return null
    if (volumes.size > 1) return context.getString(R.string.phone_video_tab_usb_generic)
    val volume = volumes.first()
    val description = volume.getDescription(context).orEmpty().trim()
    return if (description.looksGenericUsbDescription()) {
        context.getString(R.string.phone_video_tab_usb_generic)
    } else {
        description
    }
}

/**
 * Each volume adds its trimmed, lowercased uuid or, without one, its sanitized description. Blank
 * parts are dropped and the rest are sorted and joined with a bar, so uuids B2 and a1 give a1|b2
 * in any volume order. Null when nothing is left.
 */
private fun toUsbCacheKey(
    volumes: List<StorageVolume>,
    context: Context
): String? {
    if (volumes.isEmpty()) return null
    return volumes
        .asSequence()
        .map { volume ->
            volume.uuid?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.US)
                ?: sanitizeUsbCacheKeySegment(volume.getDescription(context))
        }
        .filter { key -> key.isNotBlank() }
        .sorted()
        .joinToString(separator = "|")
        .takeIf { key -> key.isNotBlank() }
}

/**
 * Lowercases the text, replaces each run of characters outside a-z, 0-9, dot, underscore and
 * hyphen with one hyphen, then trims hyphens at the ends: My Cam (1) becomes my-cam-1. A null
 * value gives an empty string.
 */
private fun sanitizeUsbCacheKeySegment(rawValue: String?): String {
    return rawValue
        .orEmpty()
        .trim()
        .lowercase(Locale.US)
        .replace(Regex("[^a-z0-9._-]+"), "-")
        .trim('-')
}

/**
 * Blank text counts as generic, as does any text containing one of the words below, ignoring case.
 */
private fun String.looksGenericUsbDescription(): Boolean {
    if (isBlank()) return true
    val normalized = lowercase(Locale.ROOT)
    return listOf("usb", "otg", "disk", "storage", "drive", "removable").any { it in normalized }
}

/**
 * Fills the local and USB buckets volume by volume in the given order, asking each query only for
 * the room left in its bucket. A volume whose bucket is full is skipped without a query. A query
 * that throws is reported to onVolumeQueryFailed, and later volumes still run.
 */
fun collectPhoneVideoBuckets(
    volumeNames: List<String>,
    maxItemsPerBucket: Int = MAX_ITEMS_PER_BUCKET,
    isUsbVolume: (String) -> Boolean,
    queryVideos: (volumeName: String, usbVolume: Boolean, remainingCapacity: Int) -> List<CameraVideoItem>,
    onVolumeQueryFailed: (volumeName: String, throwable: Throwable) -> Unit = { _, _ -> }
): PhoneVideoBuckets {
    val localVideos = mutableListOf<CameraVideoItem>()
    val usbVideos = mutableListOf<CameraVideoItem>()
    for (volumeName in volumeNames) {
        val usbMode = isUsbVolume(volumeName)
        val bucket = if (usbMode) usbVideos else localVideos
        // With a cap of 120, a main volume returning 100 items leaves 20 local slots; a first USB
        // volume is still asked for 120, and a second for 120 minus what the first added.
        if (bucket.size >= maxItemsPerBucket) continue
        runCatching {
            queryVideos(
                volumeName,
                usbMode,
                maxItemsPerBucket - bucket.size
            )
        }.onSuccess { volumeItems ->
            bucket += volumeItems.take(maxItemsPerBucket - bucket.size)
            if (volumeItems.isNotEmpty()) {
                FileLog.d(
                    "PhoneVideoLibrary",
                    "volume query success volume=$volumeName usb=$usbMode count=${volumeItems.size} head=${summarizeVideoItems(volumeItems)}"
                )
            }
        }.onFailure { throwable ->
            onVolumeQueryFailed(volumeName, throwable)
        }
    }
    return PhoneVideoBuckets(
        localVideos = localVideos,
        usbVideos = usbVideos
    )
}

/**
 * Reads one volume's videos newest first, by DATE_TAKEN and then DATE_MODIFIED. It skips entries
 * that isGeneratedClipEntry flags and stops once remainingCapacity items are accepted. Before
 * Android 10 the volume name is ignored and the single external collection is queried.
 */
internal fun queryVideosForVolume(
    context: Context,
    volumeName: String,
    isUsbVolume: Boolean,
    remainingCapacity: Int
): List<CameraVideoItem> {
    // No capacity means no query at all.
    if (remainingCapacity <= 0) return emptyList()
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Video.Media.getContentUri(volumeName)
    } else {
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    }
    // RELATIVE_PATH and OWNER_PACKAGE_NAME exist only from Android 10 on.
    val isQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val projection = listOfNotNull(
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Video.Media.DATE_TAKEN,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media.RELATIVE_PATH.takeIf { isQOrLater },
        MediaStore.Video.Media.DESCRIPTION,
        MediaStore.MediaColumns.OWNER_PACKAGE_NAME.takeIf { isQOrLater },
        MediaStore.Video.Media.SIZE
    ).toTypedArray()
    val sortOrder = "${MediaStore.Video.Media.DATE_TAKEN} DESC, ${MediaStore.Video.Media.DATE_MODIFIED} DESC"
    val result = mutableListOf<CameraVideoItem>()
    context.contentResolver.query(
        collection,
        projection,
        null,
        null,
        sortOrder
    )?.use { cursor ->
        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
        val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
        // Only the id and name columns are required; each optional column index is -1 when absent,
        // and every read below checks for that before using it.
        val bucketColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
        val dateTakenColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN)
        val dateModifiedColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)
        val durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
        val relativePathColumn = cursor.getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH)
        val descriptionColumn = cursor.getColumnIndex(MediaStore.Video.Media.DESCRIPTION)
        val sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE)
        val ownerPackageColumn = cursor.getColumnIndex(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
        // Looked up once per query, outside the row loop, for the generated clip check.
        val exportAlbumName = context.getString(R.string.export_album_name)
        val packageName = context.packageName
        // Capacity counts accepted items only, so skipped rows do not use it up.
        while (cursor.moveToNext() && result.size < remainingCapacity) {
            val itemId = cursor.getLong(idColumn)
            val uri = ContentUris.withAppendedId(collection, itemId)
            // A missing name falls back to the last segment of the item Uri, which is the row id.
            val displayName = cursor.getString(nameColumn)
                ?: uri.lastPathSegment.orEmpty()
            val bucketName = if (bucketColumn >= 0 && !cursor.isNull(bucketColumn)) {
                cursor.getString(bucketColumn)
            } else {
                null
            }
            val relativePath = if (relativePathColumn >= 0 && !cursor.isNull(relativePathColumn)) {
                cursor.getString(relativePathColumn)
            } else {
                null
            }
            val ownerPackageName = if (ownerPackageColumn >= 0 && !cursor.isNull(ownerPackageColumn)) {
                cursor.getString(ownerPackageColumn)
            } else {
                null
            }
            val description = if (descriptionColumn >= 0 && !cursor.isNull(descriptionColumn)) {
                cursor.getString(descriptionColumn)
            } else {
                null
            }
            // Rows that isGeneratedClipEntry reports are skipped before the time, duration and
            // size are read.
            if (
                isGeneratedClipEntry(
                    exportAlbumName = exportAlbumName,
                    currentPackageName = packageName,
                    ownerPackageName = ownerPackageName,
                    displayName = displayName,
                    bucketDisplayName = bucketName,
                    relativePath = relativePath,
                    description = description
                )
            ) {
                continue
            }
            // DATE_MODIFIED is stored in seconds, DATE_TAKEN in milliseconds.
            val asEpochMillis = when {
                // DATE_TAKEN wins when present; otherwise a DATE_MODIFIED of 1_700 becomes
                // 1_700_000. With neither, the item has no capture time and no label.
                dateTakenColumn >= 0 && !cursor.isNull(dateTakenColumn) -> cursor.getLong(dateTakenColumn)
                dateModifiedColumn >= 0 && !cursor.isNull(dateModifiedColumn) -> cursor.getLong(dateModifiedColumn) * 1_000L
                else -> null
            }
            // Zero or negative durations and sizes become null.
            val durationMs = if (durationColumn >= 0 && !cursor.isNull(durationColumn)) {
                cursor.getLong(durationColumn).takeIf { it > 0L }
            } else {
                null
            }
            val fileSizeBytes = if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                cursor.getLong(sizeColumn).takeIf { it > 0L }
            } else {
                null
            }
            // Building each item is wrapped so that one bad entry is logged and skipped rather
            // than ending the whole query.
            runCatching {
                CameraVideoItem(
                    id = uri.toString(),
                    displayName = displayName,
                    downloadUrl = uri.toString(),
                    capturedAtLabel = asEpochMillis?.let(::formatVideoCapturedAt),
                    capturedAtEpochMs = asEpochMillis,
                    durationMs = durationMs,
                    null,
                    fileSizeBytes = fileSizeBytes
                )
            }.onSuccess { item ->
                result += item
            }.onFailure { throwable ->
                FileLog.w(
                    tag = "PhoneVideoLibrary",
                    message = "skip video entry volume=$volumeName displayName=$displayName uri=$uri reason=${throwable.message ?: throwable.javaClass.simpleName}",
                    t = throwable
                )
            }
        }
    }
    return result
}

/**
 * Tops up the MediaStore USB items from each volume's root on disk until maxItems is reached. The
 * input list is returned unchanged when there are no volumes or it is already full.
 */
private fun supplementUsbVideosFromStorageVolumes(
    context: Context,
    volumes: List<StorageVolume>,
    existingVideos: List<CameraVideoItem>,
    maxItems: Int
): List<CameraVideoItem> {
    if (volumes.isEmpty() || existingVideos.size >= maxItems) return existingVideos
    val mergedVideos = existingVideos.toMutableList()
    // Keys for the MediaStore items. Because the key uses size whenever one is known, a file on
    // disk with the same name and size counts as the same video even though its time comes from
    // the file.
    val seenKeys = existingVideos.mapTo(linkedSetOf(), ::buildUsbVideoMergeKey)
    for (volume in volumes) {
        if (mergedVideos.size >= maxItems) break
        // Volumes whose root directory cannot be resolved or read are skipped.
        val volumeRoot = resolveStorageVolumeDirectory(volume) ?: continue
        val discovered = discoverUsbVideosFromDirectory(
            context = context,
            rootDirectory = volumeRoot,
            existingMergeKeys = seenKeys,
            remainingCapacity = maxItems - mergedVideos.size
        )
        FileLog.d(
            "PhoneVideoLibrary",
            "filesystem supplement volume=${volume.uuid ?: volume.getDescription(context)} root=${volumeRoot.absolutePath} discovered=${discovered.size} head=${summarizeVideoItems(discovered)}"
        )
        // Keys of new finds are added, so a later volume cannot add the same file again.
        discovered.forEach { item ->
            seenKeys += buildUsbVideoMergeKey(item)
            mergedVideos += item
        }
    }
    return mergedVideos
}

/**
 * Walks one volume root for video files, newest modified first, and returns at most
 * remainingCapacity new items, each checked by probeLocalVideoCompatibility. Files whose merge key
 * is in existingMergeKeys, generated clips, and files that fail the probe or are filtered by it
 * are left out.
 */
private fun discoverUsbVideosFromDirectory(
    context: Context,
    rootDirectory: File,
    existingMergeKeys: Set<String>,
    remainingCapacity: Int
): List<CameraVideoItem> {
    // Nothing to do when there is no room left or the root cannot be read.
    if (remainingCapacity <= 0 || !rootDirectory.exists() || !rootDirectory.canRead()) return emptyList()
    val candidateFiles = runCatching {
        // Unreadable subdirectories are not entered, but the root always is. The descending sort
        // consumes the whole walk before take, so every video file under the root is listed before
        // the candidates are cut. Any exception yields no candidates.
        rootDirectory.walkTopDown()
            .onEnter { directory -> directory == rootDirectory || directory.canRead() }
            .filter { file -> file.isFile && file.canRead() && file.name.looksLikeVideoFile() }
            .sortedByDescending(File::lastModified)
            .take(remainingCapacity * USB_FILE_DISCOVERY_MULTIPLIER)
            .toList()
    }.getOrElse { throwable ->
        FileLog.w(
            tag = "PhoneVideoLibrary",
            message = "usb filesystem discovery failed root=${rootDirectory.absolutePath} reason=${throwable.message ?: throwable.javaClass.simpleName}",
            t = throwable
        )
        emptyList()
    }
    val exportAlbumName = context.getString(R.string.export_album_name)
    val packageName = context.packageName
    val discovered = mutableListOf<CameraVideoItem>()
    FileLog.d(
        "PhoneVideoLibrary",
        "filesystem discovery start root=${rootDirectory.absolutePath} candidates=${candidateFiles.size} remaining=$remainingCapacity"
    )
    for (file in candidateFiles) {
        if (discovered.size >= remainingCapacity) break
        val parentDirectory = file.parentFile
        // Path of the parent relative to the root, with / separators; files directly in the root
        // give an empty path, and a parent outside the root gives null.
        val relativePath = parentDirectory?.relativeToOrNull(rootDirectory)?.invariantSeparatorsPath
        if (
            isGeneratedClipEntry(
                exportAlbumName = exportAlbumName,
                currentPackageName = packageName,
                ownerPackageName = null,
                displayName = file.name,
                bucketDisplayName = parentDirectory?.name,
                relativePath = relativePath,
                description = null
            )
        ) {
            continue
        }
        val uri = Uri.fromFile(file)
        val capturedAtEpochMs = file.lastModified().takeIf { it > 0L }
        val fileSizeBytes = file.length().takeIf { it > 0L }
        val mergeKey = buildUsbVideoMergeKey(
            displayName = file.name,
            capturedAtEpochMs = capturedAtEpochMs,
            fileSizeBytes = fileSizeBytes
        )
        // The duplicate check uses the same key as the MediaStore items, built here from the
        // file's name, size and last modified time.
        if (mergeKey in existingMergeKeys) continue
        // A probe that throws is logged and the file is skipped; a successful probe also supplies
        // the duration.
        val compatibilityResult = runCatching {
            probeLocalVideoCompatibility(context, uri)
        }.onFailure { throwable ->
            FileLog.w(
                tag = "PhoneVideoLibrary",
                message = "usb filesystem probe failed file=${file.absolutePath} reason=${throwable.message ?: throwable.javaClass.simpleName}",
                t = throwable
            )
        }.getOrNull() ?: continue
        // Files the probe marks for filtering are logged with the probe's details and left out.
        if (compatibilityResult.shouldFilterOut) {
            FileLog.w(
                tag = "PhoneVideoLibrary",
                message = "filtered usb filesystem video file=${file.absolutePath} reason=${compatibilityResult.failureReason} durationMs=${compatibilityResult.durationMs ?: -1L} sizeBytes=${file.length()} containerMime=${compatibilityResult.containerMime ?: "n/a"} videoMime=${compatibilityResult.videoMime ?: "n/a"} decoder=${compatibilityResult.decoderName ?: "n/a"} width=${compatibilityResult.width ?: -1} height=${compatibilityResult.height ?: -1}"
            )
            continue
        }
        discovered += CameraVideoItem(
            id = uri.toString(),
            displayName = file.name,
            downloadUrl = uri.toString(),
            capturedAtLabel = capturedAtEpochMs?.let(::formatVideoCapturedAt),
            capturedAtEpochMs = capturedAtEpochMs,
            durationMs = compatibilityResult.durationMs,
            fileSizeBytes = fileSizeBytes
        )
    }
    if (discovered.isNotEmpty()) {
        FileLog.d(
            "PhoneVideoLibrary",
            "filesystem discovery accepted root=${rootDirectory.absolutePath} count=${discovered.size} head=${summarizeVideoItems(discovered)}"
        )
    }
    return discovered
}

/**
 * Asks the media scanner to rescan the known video paths on the USB volumes. Paths come from
 * MediaStore's DATA column and from a walk of each volume root capped at
 * MEDIA_RESCAN_MAX_PATHS_PER_VOLUME, and are merged without duplicates. A failure in either source
 * is logged and skipped.
 */
private suspend fun triggerUsbMediaRescan(
    context: Context,
    volumes: List<StorageVolume>
) {
    if (volumes.isEmpty()) return
    val paths = linkedSetOf<String>()
    val mediaStoreVolumeNames = resolveAvailableUsbVolumeNames(context, volumes)
    mediaStoreVolumeNames.forEach { volumeName ->
        runCatching { collectMediaStorePathsForVolume(context, volumeName) }
            .onSuccess(paths::addAll)
            .onFailure { throwable ->
                FileLog.w(
                    tag = "PhoneVideoLibrary",
                    message = "rescan mediastore path collect failed volume=$volumeName reason=${throwable.message ?: throwable.javaClass.simpleName}",
                    t = throwable
                )
            }
    }
    // This walk is not sorted, so the cap keeps the first files in walk order.
    volumes.forEach { volume ->
        val volumeRoot = resolveStorageVolumeDirectory(volume) ?: return@forEach
        runCatching {
            volumeRoot.walkTopDown()
                .onEnter { directory -> directory == volumeRoot || directory.canRead() }
                .filter { file -> file.isFile && file.canRead() && file.name.looksLikeVideoFile() }
                .take(MEDIA_RESCAN_MAX_PATHS_PER_VOLUME)
                .forEach { file -> paths += file.absolutePath }
        }.onFailure { throwable ->
            FileLog.w(
                tag = "PhoneVideoLibrary",
                message = "rescan filesystem path collect failed root=${volumeRoot.absolutePath} reason=${throwable.message ?: throwable.javaClass.simpleName}",
                t = throwable
            )
        }
    }
    // With no paths the scanner is not called.
    if (paths.isEmpty()) {
        FileLog.d("PhoneVideoLibrary", "rescan skipped paths=0")
        return
    }
    val pathArray = paths.toList()
    FileLog.d("PhoneVideoLibrary", "rescan submit paths=${pathArray.size}")
    // Resumes once every submitted path has been reported back by the media scanner.
    val completed = withTimeoutOrNull(MEDIA_RESCAN_TIMEOUT_MS) {
        // The count is atomic because the scanner's callbacks update it. The isActive check stops
        // a resume after a timeout has cancelled the wait; on timeout, completed is null and the
        // load continues anyway.
        suspendCancellableCoroutine<Int> { continuation ->
            val pending = AtomicInteger(pathArray.size)
            MediaScannerConnection.scanFile(
                context.applicationContext,
                pathArray.toTypedArray(),
                null
            ) { _, _ ->
                if (pending.decrementAndGet() == 0 && continuation.isActive) {
                    continuation.resume(pathArray.size)
                }
            }
        }
    }
    // A timeout is logged as completed=-1.
    FileLog.d("PhoneVideoLibrary", "rescan done submitted=${pathArray.size} completed=${completed ?: -1} (${-1} means timeout)")
}

/**
 * Returns the non-empty paths in the volume's DATA column, or an empty list when the cursor or
 * column is missing; before Android 10 the volume name is ignored.
 */
private fun collectMediaStorePathsForVolume(
    context: Context,
    volumeName: String
): List<String> {
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Video.Media.getContentUri(volumeName)
    } else {
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    }
    val projection = arrayOf(MediaStore.MediaColumns.DATA)
    return buildList {
        context.contentResolver.query(
            collection,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            val dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (dataColumn >= 0) {
                while (cursor.moveToNext()) {
                    if (cursor.isNull(dataColumn)) continue
                    val path = cursor.getString(dataColumn)?.takeIf { it.isNotEmpty() } ?: continue
                    add(path)
                }
            }
        }
    }
}

// getDirectory is looked up reflectively; any failure yields null.
private fun resolveStorageVolumeDirectory(volume: StorageVolume): File? {
    return runCatching {
        StorageVolume::class.java.getMethod("getDirectory")
            .invoke(volume) as? File
    }.getOrNull()?.takeIf { directory -> directory.exists() && directory.canRead() }
}

/**
 * Compares the lowercased text after the last dot with USB_VIDEO_FILE_EXTENSIONS. clip.MP4
 * matches; a name without a dot gives an empty extension and never matches.
 */
internal fun String.looksLikeVideoFile(): Boolean {
    val extension = substringAfterLast('.', "").lowercase(Locale.US)
    return extension in USB_VIDEO_FILE_EXTENSIONS
}

/**
 * Key taken from an item's stored fields, so MediaStore items and file system finds are compared
 * in the same way.
 */
private fun buildUsbVideoMergeKey(item: CameraVideoItem): String {
    return buildUsbVideoMergeKey(
        displayName = item.displayName,
        capturedAtEpochMs = item.capturedAtEpochMs,
        fileSizeBytes = item.fileSizeBytes
    )
}

// Prefers the file size as the identity next to the name and falls back to the capture time.
private fun buildUsbVideoMergeKey(
    displayName: String,
    capturedAtEpochMs: Long?,
    fileSizeBytes: Long?
): String {
    // Names are trimmed and lowercased: Clip.MP4 of 2048 bytes gives clip.mp4|2048. Without a
    // size, a capture time of 5000 gives clip.mp4|5000, and with neither the key is clip.mp4|-1.
    val normalizedName = displayName.trim().lowercase(Locale.US)
    val capturedAtMatchValue = (capturedAtEpochMs ?: -1L).toString()
    if (fileSizeBytes != null && fileSizeBytes > 0L) {
        return listOf(normalizedName, fileSizeBytes.toString()).joinToString(separator = "|")
    }
    return listOf(normalizedName, capturedAtMatchValue).joinToString(separator = "|")
}

/**
 * Log helper that joins the first maxCount items as name@time with semicolons, using -1 for a
 * missing time and none for an empty list.
 */
private fun summarizeVideoItems(
    items: List<CameraVideoItem>,
    maxCount: Int = 3
): String {
    if (items.isEmpty()) return "none"
    return items
        .take(maxCount)
        .joinToString(separator = "; ") { item ->
            "${item.displayName}@${item.capturedAtEpochMs ?: -1L}"
        }
}

/**
 * Lowercase extensions that looksLikeVideoFile treats as video, in both the file system walks and
 * the tree walk.
 */
private val USB_VIDEO_FILE_EXTENSIONS = setOf(
    "mp4",
    "mov",
    "m4v",
    "insv",
    "webm",
    "mkv",
    "avi",
    "3gp"
)

/**
 * Result of every loader; the defaults give an empty library with no USB label, which is what the
 * USB-only load returns when no volume is attached.
 */
data class PhoneVideoLibrary(
    val localVideos: List<CameraVideoItem> = emptyList(),
    val usbVideos: List<CameraVideoItem> = emptyList(),
    val usbDeviceLabel: String? = null,
)
