/*
 * Lists, inspects and downloads MP4 clips from a camera reached over HTTP on its Wi-Fi network.
 * listVideos fetches the media-list JSON, and parseMediaList turns it into sorted entries with
 * resolved download URLs. A non-empty result records the current SSID in the connection knowledge
 * store. prepareVideoForAnalysis serves a clip from a size-budgeted cache directory, or streams it
 * into a ".partial" file through downloadFileWithResume and renames it into place, reporting
 * progress on the main thread. Network and file work runs on Dispatchers.IO, and
 * mapConnectionError turns request failures into CameraRemoteAccessException with a failure reason
 * and a localized message.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import com.ixrotra.actionmoments.R
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds only the context and the knowledge store, and every request opens its own connection, so
 * calls share no per-request state.
 */
class GoProCameraRemoteService(
    private val context: Context,
) {
    val cameraDisplayName: String = CAMERA_TYPE_DISPLAY_NAME
    /**
     * Written only after a media list yields at least one kept clip, so a recorded SSID marks a
     * network on which listing worked.
     */
    private val knowledgeStore = CameraConnectionKnowledgeStore(context)

    /**
     * Any failure of the HTTP request, including a non-2xx status raised by useAndRead, is
     * rethrown through mapConnectionError.
     */
    suspend fun listVideos(): List<CameraVideoItem> = withContext(Dispatchers.IO) {
        val response = runCatching {
            httpGet(MEDIA_LIST_URL)
        }.getOrElse { throw mapConnectionError(it) }
        // Each entry's download URL doubles as its id, and parseMediaList has already made these
        // unique with distinctBy; the cache policy then filters the items on durationMs.
        val videos = parseMediaList(response)
            .map { item ->
                CameraVideoItem(
                    id = item.downloadUrl,
                    displayName = item.displayName,
                    downloadUrl = item.downloadUrl,
                    capturedAtLabel = item.capturedAtLabel,
                    capturedAtEpochMs = item.capturedAtEpochMs,
                    fileSizeBytes = item.fileSizeBytes,
                )
            }
            .filter { CameraAnalysisCachePolicy.shouldKeepCameraVideo(it.durationMs) }

        // An empty result, whether the JSON had no media or every entry was filtered out, ends in
        // a MEDIA_LIST_EMPTY failure instead of an empty list. The SSID is recorded only when one
        // can be read.
        if (videos.isNotEmpty()) {
            SupportedCameraWifiDetector.currentConnectedSsid(context)?.let { ssid ->
                knowledgeStore.recordSuccessfulConnection(
                    ssid = ssid,
                    cameraDisplayName = cameraDisplayName,
                    storageUri = MEDIA_LIST_URL,
                )
            }
            return@withContext videos
        }

        throw CameraRemoteAccessException(
            reason = CameraRemoteFailureReason.MEDIA_LIST_EMPTY,
            cameraDisplayName = cameraDisplayName,
            message = context.getString(R.string.camera_service_no_videos, cameraDisplayName),
        )
    }

    /**
     * Requests the same media list as a liveness probe and returns the raw body, with errors
     * mapped exactly as in listVideos.
     */
    suspend fun sendHeartbeat(): String = withContext(Dispatchers.IO) {
        runCatching {
            httpGet(MEDIA_LIST_URL)
        }.getOrElse { throw mapConnectionError(it) }
    }

    suspend fun enrichVideoMetadata(item: CameraVideoItem): CameraVideoItem = withContext(Dispatchers.IO) {
        // Skips the remote read only when both values are already present; if either is missing,
        // both are fetched.
        if (item.durationMs != null && item.thumbnailBitmap != null) {
            return@withContext item
        }
        val metadata = readRemoteMetadata(item.downloadUrl)
        // Fresh values win, but a null from the retriever keeps the item's existing value, so a
        // failed read returns the item unchanged.
        item.copy(
            durationMs = metadata.durationMs ?: item.durationMs,
            thumbnailBitmap = metadata.thumbnailBitmap ?: item.thumbnailBitmap,
        )
    }

    suspend fun prepareVideoForAnalysis(
        item: CameraVideoItem,
        protectedFileNames: Set<String> = emptySet(),
        onProgress: suspend (RemoteDownloadProgress) -> Unit = {},
    ): AnalysisCacheResult = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "analysis-video-cache").apply { mkdirs() }
        val cacheFileName = CameraAnalysisCachePolicy.buildAnalysisCacheFileName(item.displayName)
        val cacheFile = File(cacheDir, cacheFileName)
        val partialFile = File(cacheDir, "$cacheFileName.partial")
        // A size of zero or below counts as unknown, so fileSizeBytes = 0 is treated like null for
        // reuse checks, progress and cache reservation.
        val expectedSizeBytes = item.fileSizeBytes?.takeIf { it > 0L }
        if (
            cacheFile.exists() &&
            CameraAnalysisCachePolicy.isReusableAnalysisCache(
                expectedBytes = expectedSizeBytes,
                cachedBytes = cacheFile.length(),
            )
        ) {
            // The file is touched before trimming and is also in the protected set, so the trim
            // cannot evict the clip about to be returned.
            CameraAnalysisCachePolicy.touchCacheFile(cacheFile)
            CameraAnalysisCachePolicy.trimCacheToBudget(
                cacheDir = cacheDir,
                protectedFileNames = setOf(cacheFileName) + protectedFileNames,
            )
            // Reports the larger of the on-disk length and the listed size, e.g. 900 bytes on disk
            // with 1000 expected reports 1000; with no expected size it is just the length.
            val cachedSizeBytes = cacheFile.length().coerceAtLeast(expectedSizeBytes ?: 0L)
            withContext(Dispatchers.Main) {
                onProgress(
                    RemoteDownloadProgress(
                        fraction = 1f,
                        bytesCopied = cachedSizeBytes,
                        totalBytes = cachedSizeBytes,
                        localCacheUri = Uri.fromFile(cacheFile),
                    ),
                )
            }
            return@withContext AnalysisCacheResult(
                uri = Uri.fromFile(cacheFile),
                reusedExisting = true,
                fileSizeBytes = cachedSizeBytes,
            )
        }
        // Frees room for the expected download size before writing, protecting both the final name
        // and the partial file so bytes from an interrupted earlier download stay available for
        // resuming.
        CameraAnalysisCachePolicy.trimCacheToBudget(
            cacheDir = cacheDir,
            reservedBytes = expectedSizeBytes,
            protectedFileNames = setOf(cacheFileName, partialFile.name) + protectedFileNames,
        )
        // Any failure here becomes a DOWNLOAD_FAILED error carrying the original cause, except
        // coroutine cancellation, which is rethrown unchanged.
        runCatching {
            // An existing partial file sets the starting progress, e.g. 250 of 1000 bytes reports
            // 0.25; with no expected size the fraction is null.
            val initialDownloadedBytes = if (partialFile.exists()) partialFile.length() else 0L
            val initialProgress = expectedSizeBytes
                ?.let { (initialDownloadedBytes.toFloat() / it.toFloat()).coerceIn(0f, 1f) }
            withContext(Dispatchers.Main) {
                onProgress(
                    RemoteDownloadProgress(
                        fraction = initialProgress,
                        bytesCopied = initialDownloadedBytes,
                        totalBytes = expectedSizeBytes,
                        localCacheUri = Uri.fromFile(partialFile),
                    ),
                )
            }
            downloadFileWithResume(
                url = item.downloadUrl,
                file = partialFile,
                expectedBytes = expectedSizeBytes,
                onProgress = onProgress,
            )
            // The old cache file is removed first so the rename does not collide with an existing
            // target; a failed rename raises IOException, which surfaces as DOWNLOAD_FAILED.
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
            if (!partialFile.renameTo(cacheFile)) {
                throw IOException("failed to publish cache file: ${partialFile.name} -> ${cacheFile.name}")
            }
            // Touched and trimmed again once published, because the finished file now counts
            // against the cache budget.
            CameraAnalysisCachePolicy.touchCacheFile(cacheFile)
            CameraAnalysisCachePolicy.trimCacheToBudget(
                cacheDir = cacheDir,
                protectedFileNames = setOf(cacheFileName) + protectedFileNames,
            )
            AnalysisCacheResult(
                uri = Uri.fromFile(cacheFile),
                reusedExisting = false,
                fileSizeBytes = cacheFile.length().coerceAtLeast(expectedSizeBytes ?: 0L),
            )
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            throw CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.DOWNLOAD_FAILED,
                cameraDisplayName = cameraDisplayName,
                message = context.getString(R.string.camera_service_remote_prep_failed, item.displayName),
                cause = error,
            )
        }
    }

    /**
     * Expects a media array whose entries hold a directory under d and files under fs, each file
     * having name n, creation time cre and size s. Missing objects, blank directories and
     * unsupported names are skipped without failing the whole list.
     */
    private fun parseMediaList(rawJson: String): List<DirectoryVideoEntry> {
        val root = JSONObject(rawJson)
        val mediaArray = root.optJSONArray("media") ?: return emptyList()
        val items = mutableListOf<DirectoryVideoEntry>()
        for (mediaIndex in 0 until mediaArray.length()) {
            val mediaObject = mediaArray.optJSONObject(mediaIndex) ?: continue
            val directory = mediaObject.optString("d").trim()
            if (directory.isBlank()) {
                continue
            }
            val filesArray = mediaObject.optJSONArray("fs") ?: continue
            for (fileIndex in 0 until filesArray.length()) {
                val fileObject = filesArray.optJSONObject(fileIndex) ?: continue
                val fileName = fileObject.optString("n").trim()
                if (!isSupportedVideoFile(fileName)) {
                    continue
                }
                // The media list reports creation time in seconds.
                val capturedAtSeconds = fileObject.optFlexibleLong("cre")
                val capturedAtEpochMs = capturedAtSeconds?.times(1000L)
                // Resolves against the DCIM base, which ends in a slash, so directory DIR and file
                // CLIP.MP4 become the base URL followed by DIR/CLIP.MP4.
                val downloadUrl = URL(URL(DCIM_BASE_URL), "$directory/$fileName").toString()
                items.add(
                    DirectoryVideoEntry(
                        displayName = fileName,
                        downloadUrl = downloadUrl,
                        capturedAtLabel = capturedAtEpochMs?.let(::formatCapturedAt),
                        capturedAtEpochMs = capturedAtEpochMs,
                        fileSizeBytes = fileObject.optFlexibleLong("s"),
                    ),
                )
            }
        }
        // Duplicates keep their first occurrence. Entries are ordered newest first, those without
        // a creation time go last, and equal times fall back to file name in reverse order.
        return items
            .distinctBy { it.downloadUrl }
            .sortedWith(
                compareByDescending<DirectoryVideoEntry> { it.capturedAtEpochMs ?: Long.MIN_VALUE }
                    .thenByDescending { it.displayName },
            )
    }

    /**
     * The check ignores case: clip.mp4 is accepted, while names starting with LRV or GL and other
     * extensions are rejected.
     */
    private fun isSupportedVideoFile(fileName: String): Boolean {
        val upper = fileName.uppercase(Locale.US)
        if (!upper.endsWith(".MP4")) {
            return false
        }
        return !upper.startsWith("LRV") && !upper.startsWith("GL")
    }

    /**
     * Uses the device locale and default time zone, including the full weekday name.
     */
    private fun formatCapturedAt(epochMs: Long): String {
        return SimpleDateFormat("yyyy-MM-dd EEEE HH:mm", Locale.getDefault()).format(Date(epochMs))
    }

    /**
     * A Number is truncated, so 12.9 gives 12. A string must parse as a whole long, so "12.5"
     * gives null. A missing key, JSON null or any other type also gives null.
     */
    private fun JSONObject.optFlexibleLong(key: String): Long? {
        val rawValue = opt(key) ?: return null
        return when (rawValue) {
            is Number -> rawValue.toLong()
            is String -> rawValue.toLongOrNull()
            else -> null
        }
    }

    private fun httpGet(url: String): String {
        val connection = openConnection(url = url, method = "GET")
        return connection.useAndRead()
    }

    /**
     * Streams url into file, reusing existing bytes with an HTTP Range request when possible.
     * fallbackTotalBytes starts at the listed size and is replaced by any total the server
     * reports, so progress fractions follow the server once known. The loop runs again only after
     * a 416 response; every other outcome returns or throws.
     */
    private suspend fun downloadFileWithResume(
        url: String,
        file: File,
        expectedBytes: Long?,
        onProgress: suspend (RemoteDownloadProgress) -> Unit,
    ) {
        var attempt = 0
        var fallbackTotalBytes = expectedBytes
        while (true) {
            currentCoroutineContext().ensureActive()
            attempt++
            val existingBytes = if (file.exists()) file.length() else 0L
            // Resume is tried only on the first attempt, only with a non-empty partial file, and
            // only when that file is shorter than the known total. For example, 400 of 1000 bytes
            // sends bytes=400-, while 1000 of 1000 downloads the whole file again.
            val shouldResume =
                attempt == 1 &&
                    existingBytes > 0L &&
                    (fallbackTotalBytes == null || existingBytes < fallbackTotalBytes)
            val connection = openConnection(url = url, method = "GET").apply {
                if (shouldResume) {
                    setRequestProperty("Range", "bytes=$existingBytes-")
                }
            }
            // Reading responseCode performs the request; on failure the connection is closed
            // before the error propagates.
            val responseCode = try {
                connection.responseCode
            } catch (error: Throwable) {
                connection.disconnect()
                throw error
            }
            // A 206 response appends after the existing bytes. A 200 response carries the full
            // body, so writing starts from zero and overwrites the file even if a Range was sent.
            val resumedFromBytes = when {
                shouldResume && responseCode == HttpURLConnection.HTTP_PARTIAL -> existingBytes
                // 416: the partial file no longer matches the remote one, so start over.
                shouldResume && responseCode == 416 -> {
                    connection.disconnect()
                    // Deleting the partial file makes the next attempt see zero existing bytes, so
                    // it requests the whole file without a Range header.
                    file.delete()
                    if (attempt > 2) {
                        throw IOException("HTTP $responseCode after retry")
                    }
                    continue
                }
                responseCode == HttpURLConnection.HTTP_OK -> 0L
                else -> {
                    connection.disconnect()
                    throw IOException("HTTP $responseCode")
                }
            }
            // For a resumed body the total comes from Content-Range, e.g. bytes 400-999/1000 gives
            // 1000; an unparsable total such as * keeps the previous value.
            if (resumedFromBytes > 0L) {
                connection.getHeaderField("Content-Range")
                    ?.substringAfter('/', missingDelimiterValue = "")
                    ?.toLongOrNull()
                    ?.let { fallbackTotalBytes = it }
            } else {
                // A full response's Content-Length is used when it is positive; -1, meaning an
                // unknown length, keeps the previous total.
                fallbackTotalBytes = connection.contentLengthLong.takeIf { it > 0L } ?: fallbackTotalBytes
            }
            var downloadedBytes = resumedFromBytes
            var lastReportedProgress = -1f
            var lastReportedAtMs = 0L
            try {
                // The output stream appends only when resuming, and cancellation is checked before
                // each read of up to 256 KiB.
                connection.inputStream.use { input ->
                    FileOutputStream(file, resumedFromBytes > 0L).buffered().use { output ->
                        val buffer = ByteArray(262144)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val bytesRead = input.read(buffer)
                            if (bytesRead < 0) {
                                break
                            }
                            output.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead
                            val progress = fallbackTotalBytes
                                ?.let { total ->
                                    (downloadedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                                }
                            val now = System.currentTimeMillis()
                            // Throttles callbacks. A chunk is reported when the total is unknown,
                            // when it is the first chunk, at completion, after a gain of at least
                            // 0.02, or after 250 ms. For example, with the last report at 0.10, a
                            // chunk at 0.115 within 100 ms is skipped and one at 0.12 is sent.
                            val shouldEmit = progress == null ||
                                lastReportedProgress < 0f ||
                                progress >= 1f ||
                                progress - lastReportedProgress >= 0.02f ||
                                now - lastReportedAtMs >= 250L
                            if (shouldEmit) {
                                withContext(Dispatchers.Main) {
                                    onProgress(
                                        RemoteDownloadProgress(
                                            fraction = progress,
                                            bytesCopied = downloadedBytes,
                                            totalBytes = fallbackTotalBytes,
                                            localCacheUri = Uri.fromFile(file),
                                        ),
                                    )
                                }
                                lastReportedProgress = progress ?: lastReportedProgress
                                lastReportedAtMs = now
                            }
                        }
                    }
                }
            } finally {
                // The connection is closed whether the copy succeeds, fails or is cancelled.
                connection.disconnect()
            }
            return
        }
    }

    /**
     * Lets the retriever read the remote URL directly, outside the download cache, and returns
     * default metadata on any failure so that callers keep their existing values.
     */
    private fun readRemoteMetadata(url: String): GoProCameraVideoMetadata {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(url, emptyMap())
            val durationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            // API 27 and newer get a frame scaled to fit 240 by 136, while older versions get the
            // frame at full size; both take the sync frame closest to time zero.
            val thumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                retriever.getScaledFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    240,
                    136,
                )
            } else {
                retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }
            GoProCameraVideoMetadata(
                durationMs = durationMs,
                thumbnailBitmap = thumbnail,
            )
        } catch (_: Throwable) {
            GoProCameraVideoMetadata()
        } finally {
            // Release errors are swallowed so they cannot replace the result or the fallback
            // returned above.
            runCatching { retriever.release() }
        }
    }

    /**
     * Each request asks for its connection to be closed and bypasses caches. An unreachable camera
     * fails to connect after 2.5 seconds, and a stalled read fails after 8 seconds.
     */
    private fun openConnection(
        url: String,
        method: String,
    ): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 2500
            readTimeout = 8000
            useCaches = false
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json, text/html, */*")
            setRequestProperty("Connection", "close")
        }
    }

    private fun HttpURLConnection.useAndRead(): String {
        try {
            // Non-2xx bodies are read from the error stream, which may be null, so the thrown
            // message can include up to 120 characters of the server's reply.
            val stream = if (responseCode in 200..299) inputStream else errorStream
            val body = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            if (responseCode !in 200..299) {
                throw IOException("HTTP $responseCode ${responseMessage.orEmpty()} ${body.take(120)}".trim())
            }
            return body
        } finally {
            disconnect()
        }
    }

    /**
     * Unwraps one level of cause unless the error is already a CameraRemoteAccessException, which
     * is returned as is. Connection refusals and timeouts get the Wi-Fi message. Anything else,
     * such as an HTTP 500 IOException with no cause, gets the read-failed message. Both cases use
     * CONNECTION_REQUIRED and keep the original throwable as cause.
     */
    private fun mapConnectionError(throwable: Throwable): CameraRemoteAccessException {
        val root = if (throwable is CameraRemoteAccessException) {
            throwable
        } else {
            throwable.cause ?: throwable
        }
        return when {
            root is CameraRemoteAccessException -> root
            root is ConnectException || root is SocketTimeoutException -> CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.CONNECTION_REQUIRED,
                cameraDisplayName = cameraDisplayName,
                message = context.getString(R.string.camera_service_gopro_need_wifi),
                cause = throwable,
            )

            else -> CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.CONNECTION_REQUIRED,
                cameraDisplayName = cameraDisplayName,
                message = context.getString(R.string.camera_service_gopro_read_failed),
                cause = throwable,
            )
        }
    }

    private companion object {
        private const val CAMERA_TYPE_DISPLAY_NAME = "GoPro"
        /**
         * These getters re-read the system property on each access, so setting it redirects every
         * later request, and all three URLs follow the current base.
         */
        private val BASE_URL get() = System.getProperty("actionmoments.gopro.baseUrl", "http://10.5.5.9:8080")
        private val MEDIA_LIST_URL get() = "$BASE_URL/gopro/media/list"
        private val DCIM_BASE_URL get() = "$BASE_URL/videos/DCIM/"
    }
}
