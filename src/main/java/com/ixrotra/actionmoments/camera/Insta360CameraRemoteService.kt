/*
 * Lists and downloads videos from an Insta360 camera over its HTTP interface. It posts to
 * /osc/state to learn the storage URI, scrapes that URI's HTML directory index for .mp4 rows, and
 * turns them into CameraVideoItem values. Chosen videos are copied into the analysis-video-cache
 * directory, either through a resumable .partial file that is renamed into place or as a throwaway
 * file that is deleted on failure. Errors from the listing and heartbeat paths go through
 * mapConnectionError, download errors become DOWNLOAD_FAILED, and cache naming, reuse and trimming
 * are left to CameraAnalysisCachePolicy.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.core.net.toUri
import com.ixrotra.actionmoments.R
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Needs the Context for the cache directory, string resources and the current Wi-Fi SSID lookup;
 * apart from the knowledge store it keeps no mutable state between calls.
 */
class Insta360CameraRemoteService(
    private val context: Context
) {
    /**
     * Gets the SSID and storage URI after a listing that returned at least one video, so later
     * connections can be matched to this camera.
     */
    private val knowledgeStore = CameraConnectionKnowledgeStore(context)
    val cameraDisplayName = CAMERA_TYPE_DISPLAY_NAME

    /**
     * Runs on the IO dispatcher and makes two requests in order: the state POST for the storage
     * URI, then a GET of that URI's directory page. Any failure in either one is rethrown through
     * mapConnectionError.
     */
    suspend fun listVideos(): List<CameraVideoItem> = withContext(Dispatchers.IO) {
        val storageUri = runCatching {
            fetchStorageUri()
        }.getOrElse { throwable ->
            throw mapConnectionError(throwable)
        }

        val html = runCatching {
            httpGet(storageUri)
        }.getOrElse { throwable ->
            throw mapConnectionError(throwable)
        }

        // The download URL doubles as the item id, which is why the parser dedupes on it. The
        // filter only sees the durationMs the item has when built here, because metadata is filled
        // in later by enrichVideoMetadata.
        val items = parseDirectoryIndex(html = html, baseUrl = storageUri)
            .map { entry ->
                CameraVideoItem(
                    id = entry.downloadUrl,
                    displayName = entry.displayName,
                    downloadUrl = entry.downloadUrl,
                    capturedAtLabel = entry.capturedAtLabel,
                    capturedAtEpochMs = entry.capturedAtEpochMs,
                    fileSizeBytes = entry.fileSizeBytes
                )
            }
            .filter { item ->
                CameraAnalysisCachePolicy.shouldKeepCameraVideo(item.durationMs)
            }

        if (items.isNotEmpty()) {
            // Nothing is recorded when no SSID can be read, but the list is still returned.
            SupportedCameraWifiDetector.currentConnectedSsid(context)?.let { ssid ->
                knowledgeStore.recordSuccessfulConnection(
                    ssid = ssid,
                    cameraDisplayName = cameraDisplayName,
                    storageUri = storageUri
                )
            }
            items
        } else {
            // An empty result is an error, not an empty list, so callers get a MEDIA_LIST_EMPTY
            // exception rather than an empty list.
            throw CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.MEDIA_LIST_EMPTY,
                cameraDisplayName = cameraDisplayName,
                message = context.getString(R.string.camera_service_no_videos, cameraDisplayName)
            )
        }
    }

    /**
     * Works as a liveness check: it repeats only the state POST and returns the storage URI, with
     * the same error mapping as listVideos.
     */
    suspend fun sendHeartbeat(): String = withContext(Dispatchers.IO) {
        runCatching { fetchStorageUri() }.getOrElse { throwable ->
            throw mapConnectionError(throwable)
        }
    }

    suspend fun enrichVideoMetadata(item: CameraVideoItem): CameraVideoItem = withContext(Dispatchers.IO) {
        // Either field being set counts as enriched. An item with a duration but no thumbnail is
        // returned unchanged and is not probed again.
        if (item.durationMs != null || item.thumbnailBitmap != null) {
            return@withContext item
        }
        // readRemoteMetadata catches every failure, so this never throws for a bad stream. It
        // yields an item with both fields null, which a later call will probe again.
        val metadata = readRemoteMetadata(item.downloadUrl)
        item.copy(durationMs = metadata.durationMs, thumbnailBitmap = metadata.thumbnailBitmap)
    }

    suspend fun prepareVideoForAnalysis(
        item: CameraVideoItem,
        protectedFileNames: Set<String> = emptySet(),
        onProgress: suspend (RemoteDownloadProgress) -> Unit = {}
    ): AnalysisCacheResult = withContext(Dispatchers.IO) {
        // The same cache directory name is used by all four cache methods; the result of mkdirs is
        // ignored, and a missing directory surfaces later as a file error.
        val cacheDir = File(context.cacheDir, "analysis-video-cache").also { it.mkdirs() }
        val cacheFileName = buildAnalysisCacheFileName(item.displayName)
        val cacheFile = File(cacheDir, cacheFileName)
        val partialFile = File(cacheDir, "$cacheFileName.partial")
        // A missing, zero or negative listed size becomes null and is treated as unknown from here
        // on.
        val expectedBytes = item.fileSizeBytes?.takeIf { it > 0L }

        // Reuse path: the file is touched and the cache is trimmed with the file itself in the
        // protected set, so trimming cannot evict the file being returned.
        if (cacheFile.exists() && isReusableAnalysisCache(expectedBytes, cacheFile.length())) {
            CameraAnalysisCachePolicy.touchCacheFile(cacheFile)
            CameraAnalysisCachePolicy.trimCacheToBudget(
                cacheDir = cacheDir,
                protectedFileNames = setOf(cacheFileName) + protectedFileNames
            )
            // Reports the larger of the real and listed sizes. Listed sizes are rounded by the
            // page, so "1.5G" parses to 1610612736 and that figure wins over a slightly smaller
            // real length.
            val cachedBytes = maxOf(cacheFile.length(), expectedBytes ?: 0L)
            // A reused file gets exactly one progress report, at fraction 1, on the Main
            // dispatcher like every progress callback here.
            withContext(Dispatchers.Main) {
                onProgress(
                    RemoteDownloadProgress(
                        fraction = 1f,
                        bytesCopied = cachedBytes,
                        totalBytes = cachedBytes,
                        localCacheUri = cacheFile.toUri()
                    )
                )
            }
            return@withContext AnalysisCacheResult(
                uri = cacheFile.toUri(),
                reusedExisting = true,
                fileSizeBytes = cachedBytes
            )
        }

        // Room is made before downloading by reserving the expected size. The .partial file is
        // protected so an earlier interrupted download is not evicted before it can resume.
        CameraAnalysisCachePolicy.trimCacheToBudget(
            cacheDir = cacheDir,
            reservedBytes = expectedBytes,
            protectedFileNames = setOf(cacheFileName, partialFile.name) + protectedFileNames
        )

        try {
            // Used only for the first progress report; downloadFileWithResume reads the partial
            // length again itself.
            val resumeFromBytes = partialFile.takeIf(File::exists)?.length() ?: 0L
            withContext(Dispatchers.Main) {
                // With 200 MB expected and 50 MB already in the partial file, the first fraction
                // is 0.25. With no partial file or an unknown size it is null, meaning
                // indeterminate.
                onProgress(
                    RemoteDownloadProgress(
                        fraction = if (expectedBytes != null && resumeFromBytes > 0L) {
                            (resumeFromBytes.toFloat() / expectedBytes.toFloat()).coerceIn(0f, 1f)
                        } else {
                            null
                        },
                        bytesCopied = resumeFromBytes,
                        totalBytes = expectedBytes,
                        localCacheUri = partialFile.toUri()
                    )
                )
            }
            downloadFileWithResume(
                url = item.downloadUrl,
                file = partialFile,
                expectedBytes = expectedBytes,
                onProgress = onProgress
            )
            // Removed first because File.renameTo does not reliably replace an existing target on
            // every platform.
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
            // A failed rename leaves the .partial file in place and is reported through the catch
            // below as DOWNLOAD_FAILED.
            if (!partialFile.renameTo(cacheFile)) {
                throw IOException("failed to publish cache file: ${partialFile.name} -> ${cacheFile.name}")
            }
            // Touched and trimmed again now that the final file exists, protecting the new file
            // and the caller's names.
            CameraAnalysisCachePolicy.touchCacheFile(cacheFile)
            CameraAnalysisCachePolicy.trimCacheToBudget(
                cacheDir = cacheDir,
                protectedFileNames = setOf(cacheFileName) + protectedFileNames
            )
            AnalysisCacheResult(
                uri = cacheFile.toUri(),
                reusedExisting = false,
                fileSizeBytes = maxOf(cacheFile.length(), expectedBytes ?: 0L)
            )
        } catch (throwable: Throwable) {
            // Cancellation is rethrown unwrapped so coroutine cancellation still propagates; the
            // partial file is kept so a later call can resume it.
            if (throwable is CancellationException) {
                throw throwable
            }
            // Every other failure, including HTTP status errors and rename failures, is wrapped
            // here with the original as its cause.
            throw CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.DOWNLOAD_FAILED,
                message = context.getString(
                    R.string.camera_service_remote_prep_failed,
                    item.displayName
                ),
                cause = throwable
            )
        }
    }

    /**
     * One-shot variant: no reuse check, no resume and no .partial file. The caller's protected
     * names are not taken, so only this file is kept safe while trimming.
     */
    suspend fun prepareEphemeralVideoForAnalysis(
        item: CameraVideoItem,
        onProgress: suspend (RemoteDownloadProgress) -> Unit = {}
    ): AnalysisCacheResult = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "analysis-video-cache").also { it.mkdirs() }
        val cacheFile = File(cacheDir, buildEphemeralAnalysisCacheFileName(item.displayName))
        val expectedBytes = item.fileSizeBytes?.takeIf { it > 0L }
        CameraAnalysisCachePolicy.trimCacheToBudget(
            cacheDir = cacheDir,
            reservedBytes = expectedBytes,
            protectedFileNames = setOf(cacheFile.name)
        )

        try {
            // The first report is indeterminate, with zero bytes, even when the size is known.
            withContext(Dispatchers.Main) {
                onProgress(
                    RemoteDownloadProgress(
                        fraction = null,
                        bytesCopied = 0L,
                        totalBytes = expectedBytes,
                        localCacheUri = cacheFile.toUri()
                    )
                )
            }
            // FileOutputStream truncates any earlier file of the same name, so each call starts
            // from zero bytes.
            FileOutputStream(cacheFile).use { output ->
                downloadToStream(
                    url = item.downloadUrl,
                    output = output,
                    onProgress = onProgress
                )
            }
            CameraAnalysisCachePolicy.touchCacheFile(cacheFile)
            AnalysisCacheResult(
                uri = cacheFile.toUri(),
                reusedExisting = false,
                fileSizeBytes = maxOf(cacheFile.length(), expectedBytes ?: 0L)
            )
        } catch (throwable: Throwable) {
            // The file is deleted on every failure, cancellation included, before rethrowing, so
            // an ephemeral file is never left half written.
            cacheFile.delete()
            if (throwable is CancellationException) {
                throw throwable
            }
            throw CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.DOWNLOAD_FAILED,
                message = context.getString(
                    R.string.camera_service_remote_prep_failed,
                    item.displayName
                ),
                cause = throwable
            )
        }
    }

    fun deleteAnalysisCacheEntry(uri: Uri) {
        val cacheDir = File(context.cacheDir, "analysis-video-cache")
        // A URI that the policy does not resolve to a file in the cache directory is ignored;
        // delete failures are swallowed.
        val target = CameraAnalysisCachePolicy.resolveAnalysisCacheFile(cacheDir, uri) ?: return
        runCatching { target.delete() }
    }

    fun clearAnalysisCache() {
        val cacheDir = File(context.cacheDir, "analysis-video-cache")
        // Does nothing when the cache directory has never been created.
        if (!cacheDir.exists()) return
        CameraAnalysisCachePolicy.clearAllAnalysisCache(cacheDir)
    }

    private fun fetchStorageUri(): String {
        // POSTs an empty body to /osc/state. The base URL comes from a system property with a
        // built-in fallback, so it can be pointed elsewhere without code changes.
        val raw = httpPost("${System.getProperty("actionmoments.insta360.baseUrl", "http://192.168.42.1")}/osc/state", "")
        val json = JSONObject(raw)
        // Accepts storageUri either at the top level or nested under "state", preferring the
        // top-level value.
        val storageUri = json.optString("storageUri").ifBlank {
            json.optJSONObject("state")?.optString("storageUri").orEmpty()
        }
        // Blank in both places means no storage. The exception thrown here reaches callers through
        // mapConnectionError, which returns it unchanged unless the phone is on a GoPro network.
        return storageUri.ifBlank {
            throw CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.MEDIA_LIST_EMPTY,
                cameraDisplayName = cameraDisplayName,
                message = context.getString(R.string.camera_service_no_storage, cameraDisplayName)
            )
        }
    }

    /**
     * Streams from the camera URL with no extra headers and is used only for enrichment, so every
     * failure becomes a metadata object with both fields null instead of an exception.
     */
    internal fun readRemoteMetadata(url: String): CameraVideoMetadata {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(url, emptyMap())
            // Duration is read from the metadata key as text; a missing or non-numeric value gives
            // null.
            val durationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            // API 27 and later can scale inside the retriever, bounding the sync frame nearest
            // time zero to 240 by 136; older versions get the frame at full size.
            val thumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                retriever.getScaledFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    240,
                    136
                )
            } else {
                retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }
            CameraVideoMetadata(
                durationMs = durationMs,
                thumbnailBitmap = thumbnail
            )
        } catch (throwable: Throwable) {
            CameraVideoMetadata(durationMs = null, thumbnailBitmap = null)
        } finally {
            // Release runs on both paths, and an exception from it is ignored so it cannot replace
            // the result.
            runCatching { retriever.release() }
        }
    }

    private fun httpGet(url: String): String {
        val connection = openConnection(url, "GET")
        // A non-2xx status raises an IOException from useAndRead, which the callers pass on to
        // mapConnectionError.
        return connection.useAndRead()
    }

    private fun httpPost(url: String, body: String): String {
        // doOutput must be set before the output stream is opened; the body is written and closed
        // before useAndRead reads the status.
        val connection = openConnection(url, "POST").apply {
            doOutput = true
        }
        connection.outputStream.use { output ->
            output.write(body.toByteArray(StandardCharsets.UTF_8))
        }
        return connection.useAndRead()
    }

    /**
     * Copies the URL into file and tries a ranged resume at most once: only the first pass may
     * send Range, and a 416 reply on that pass deletes the file and loops for a full download.
     */
    private suspend fun downloadFileWithResume(
        url: String,
        file: File,
        expectedBytes: Long?,
        onProgress: suspend (RemoteDownloadProgress) -> Unit
    ) {
        var attempt = 0
        var totalBytes = expectedBytes

        while (true) {
            attempt += 1
            currentCoroutineContext().ensureActive()
            // The starting offset comes from the file itself on each pass, so after a 416 deletion
            // it is 0.
            val downloadedBytes = if (file.exists()) file.length() else 0L
            // With 50 MB on disk and 200 MB expected, the request carries "Range:
            // bytes=52428800-". A file already at or past the total is not resumed, and the full
            // response overwrites it.
            val canResume = attempt == 1 &&
                downloadedBytes > 0L &&
                (totalBytes == null || downloadedBytes < totalBytes)
            val connection = openConnection(url, "GET")

            if (canResume) {
                connection.setRequestProperty("Range", "bytes=$downloadedBytes-")
            }

            val responseCode = try {
                // Reading the status sends the request, so connect and timeout errors appear here;
                // the connection is closed before rethrowing.
                connection.responseCode
            } catch (throwable: Throwable) {
                connection.disconnect()
                throw throwable
            }

            // The server rejected the requested range: drop the partial file and start over.
            if (canResume && responseCode == 416) {
                connection.disconnect()
                file.delete()
                if (attempt > 2) {
                    throw IOException("HTTP 416 after retry")
                }
                continue
            }

            // A resume counts only if the server answered 206. A 200 to a ranged request carries
            // the whole file, which is then written from zero instead of appended.
            val isResumed = canResume && responseCode == HttpURLConnection.HTTP_PARTIAL
            if (!isResumed && responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                throw IOException("HTTP $responseCode")
            }

            if (isResumed) {
                // For "bytes 100-199/200" the text after the slash gives 200; a missing header or
                // a "*" total leaves the earlier value in place.
                val contentRange = connection.getHeaderField("Content-Range")
                val parsedTotal = contentRange?.substringAfter('/', "")?.toLongOrNull()
                if (parsedTotal != null) {
                    totalBytes = parsedTotal
                }
            } else {
                // A full response takes its total from Content-Length only when it is positive;
                // otherwise the listed size, or null, stays in use.
                connection.contentLengthLong.takeIf { it > 0L }?.let { totalBytes = it }
            }

            try {
                // Progress counts from the bytes already on disk when resuming, so fractions cover
                // the whole file. Append mode on the file stream follows the same flag.
                val baseBytes = if (isResumed) downloadedBytes else 0L
                connection.inputStream.use { input ->
                    BufferedOutputStream(FileOutputStream(file, isResumed), DEFAULT_BUFFER_SIZE).use { output ->
                        val buffer = ByteArray(262_144)
                        var copiedBytes = baseBytes
                        var lastReportedProgress = -1f
                        var lastReportAtMs = 0L

                        while (true) {
                            // Cancellation is checked before every read of up to 256 KiB, so a
                            // cancelled job stops within one buffer.
                            currentCoroutineContext().ensureActive()
                            val bytesRead = input.read(buffer)
                            if (bytesRead < 0) break
                            output.write(buffer, 0, bytesRead)
                            copiedBytes += bytesRead

                            val progress = totalBytes?.let { total ->
                                (copiedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                            }
                            val now = System.currentTimeMillis()
                            // Throttle callbacks to 2% steps or 250 ms, whichever comes first.
                            val shouldReport = progress == null ||
                                lastReportedProgress < 0f ||
                                progress >= 1f ||
                                progress - lastReportedProgress >= 0.02f ||
                                now - lastReportAtMs >= 250L
                            // If the last report was at 0.40, reaching 0.42 reports at once, while
                            // 0.41 waits until 250 ms have passed. An unknown total reports on
                            // every chunk.
                            if (shouldReport) {
                                withContext(Dispatchers.Main) {
                                    onProgress(
                                        RemoteDownloadProgress(
                                            fraction = progress,
                                            bytesCopied = copiedBytes,
                                            totalBytes = totalBytes,
                                            localCacheUri = file.toUri()
                                        )
                                    )
                                }
                                // The step baseline moves only for known fractions; the time
                                // baseline moves on every report.
                                if (progress != null) {
                                    lastReportedProgress = progress
                                }
                                lastReportAtMs = now
                            }
                        }
                    }
                }
            } finally {
                // The connection is closed whether copying finished or threw, and the streams are
                // closed first by their use blocks.
                connection.disconnect()
            }
            // One complete pass ends the loop; only the 416 restart takes the continue path.
            break
        }
    }

    /**
     * Streams the whole body with no Range and no explicit status check. An error status still
     * fails, because HttpURLConnection's input stream throws for 4xx and 5xx replies.
     */
    private suspend fun downloadToStream(
        url: String,
        output: OutputStream,
        onProgress: suspend (RemoteDownloadProgress) -> Unit
    ) {
        val connection = openConnection(url, "GET")
        // Content-Length is -1 when the server does not send it, which gives a null total and
        // indeterminate progress on every chunk.
        val totalBytes = connection.contentLengthLong.takeIf { it > 0L }
        // Closing the buffered wrapper also closes the caller's output stream.
        connection.inputStream.use { input ->
            BufferedOutputStream(output, DEFAULT_BUFFER_SIZE).use { bufferedOutput ->
                val buffer = ByteArray(262_144)
                var downloadedBytes = 0L
                var lastReportedProgress = -1f
                var lastReportAtMs = 0L

                while (true) {
                    currentCoroutineContext().ensureActive()
                    val bytesRead = input.read(buffer)
                    if (bytesRead < 0) break
                    bufferedOutput.write(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead

                    val progress = totalBytes?.let {
                        (downloadedBytes.toFloat() / it.toFloat()).coerceIn(0f, 1f)
                    }
                    val now = System.currentTimeMillis()
                    // Throttle callbacks to 2% steps or 250 ms, whichever comes first.
                    val shouldReport = progress == null ||
                        lastReportedProgress < 0f ||
                        progress >= 1f ||
                        progress - lastReportedProgress >= 0.02f ||
                        now - lastReportAtMs >= 250L
                    // Same throttle as the resumable path, but reports carry no local URI because
                    // this method does not know the destination file.
                    if (shouldReport) {
                        withContext(Dispatchers.Main) {
                            onProgress(
                                RemoteDownloadProgress(
                                    fraction = progress,
                                    bytesCopied = downloadedBytes,
                                    totalBytes = totalBytes,
                                    localCacheUri = null
                                )
                            )
                        }
                        if (progress != null) {
                            lastReportedProgress = progress
                        }
                        lastReportAtMs = now
                    }
                }
            }
        }
        connection.disconnect()
    }

    /**
     * Shared setup for every request: 2.5 s to connect, 8 s between reads, no HTTP cache, and
     * redirects followed. "Connection: close" stops sockets from being reused between requests.
     */
    private fun openConnection(url: String, method: String): HttpURLConnection {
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

    /**
     * Reads the success body or the error body, turns any non-2xx status into an IOException that
     * quotes at most 120 characters of the body, and always disconnects afterwards.
     */
    private fun HttpURLConnection.useAndRead(): String {
        try {
            val stream = if (responseCode in 200..299) inputStream else errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (responseCode !in 200..299) {
                throw IOException("HTTP $responseCode ${responseMessage.orEmpty()} ${body.take(120)}".trim())
            }
            return body
        } finally {
            disconnect()
        }
    }

    /**
     * A GoPro SSID comes first and beats even an existing CameraRemoteAccessException, so users on
     * the wrong camera's network always see the unsupported message.
     */
    private fun mapConnectionError(throwable: Throwable): CameraRemoteAccessException {
        val rootCause = if (throwable is CameraRemoteAccessException) {
            throwable
        } else {
            // Unwraps only one level: an exception whose cause is a ConnectException is treated as
            // that ConnectException.
            throwable.cause ?: throwable
        }
        val connectedSsid = SupportedCameraWifiDetector.currentConnectedSsid(context)
        if (SupportedCameraWifiDetector.isGoProSsid(connectedSsid)) {
            return CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.CONNECTION_REQUIRED,
                cameraDisplayName = SupportedCameraWifiDetector.cameraDisplayName(connectedSsid),
                message = context.getString(R.string.camera_service_gopro_unsupported),
                cause = throwable
            )
        }
        // Refused connections and timeouts ask the user to join the camera's Wi-Fi; any other
        // failure reports that no recognizable camera was found. Each new exception keeps the
        // original throwable as its cause.
        return when (rootCause) {
            is CameraRemoteAccessException -> rootCause
            is ConnectException,
            is SocketTimeoutException ->
                CameraRemoteAccessException(
                    reason = CameraRemoteFailureReason.CONNECTION_REQUIRED,
                    message = context.getString(R.string.camera_service_need_wifi),
                    cause = throwable
                )
            else -> CameraRemoteAccessException(
                reason = CameraRemoteFailureReason.CONNECTION_REQUIRED,
                message = context.getString(R.string.camera_service_no_recognizable),
                cause = throwable
            )
        }
    }

    companion object {
        const val CAMERA_TYPE_DISPLAY_NAME = "Insta360"

        /**
         * Parses the date cell of the camera's index: day, English month abbreviation, year and
         * 24-hour time, read in the default time zone.
         */
        private val sourceDateFormat = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH)

        /**
         * These four wrappers pass straight through to CameraAnalysisCachePolicy so the same rules
         * can be called through this class.
         */
        internal fun buildAnalysisCacheFileName(originalName: String): String {
            return CameraAnalysisCachePolicy.buildAnalysisCacheFileName(originalName)
        }

        internal fun shouldKeepCameraVideo(durationMs: Long?): Boolean {
            return CameraAnalysisCachePolicy.shouldKeepCameraVideo(durationMs)
        }

        internal fun buildEphemeralAnalysisCacheFileName(originalName: String): String {
            return CameraAnalysisCachePolicy.buildEphemeralAnalysisCacheFileName(originalName)
        }

        internal fun isReusableAnalysisCache(expectedBytes: Long?, cachedBytes: Long): Boolean {
            return CameraAnalysisCachePolicy.isReusableAnalysisCache(expectedBytes, cachedBytes)
        }

        internal fun parseDirectoryIndex(html: String, baseUrl: String): List<DirectoryVideoEntry> {
            // A row must use this exact tag sequence with no whitespace between tags. Group 1 is
            // an href ending in .mp4, group 2 is the date cell, group 3 is an optional numeric
            // name attribute that is never read, and group 4 is the displayed size.
            val regex = Regex(
                "<tr><td><a href=\"([^\"]+\\.mp4)\">[^<]+</a></td><td>([^<]+)</td><td(?:\\s+name=([0-9]+))?[^>]*>([^<]*)</td>",
                setOf(RegexOption.IGNORE_CASE)
            )
            // Duplicate URLs keep their first row. Rows are sorted newest first, with unparsed
            // dates last, and rows from the same minute are ordered by name in reverse.
            return regex.findAll(html)
                .mapNotNull { match -> match.toDirectoryEntry(baseUrl) }
                .distinctBy { entry -> entry.downloadUrl }
                .sortedWith(
                    compareByDescending<DirectoryVideoEntry> { entry -> entry.capturedAtEpochMs }
                        .thenByDescending { entry -> entry.displayName }
                )
                .toList()
        }

        internal fun formatCapturedAt(rawDate: String): String {
            // An unparseable date is shown exactly as the camera wrote it.
            val parsed = runCatching { sourceDateFormat.parse(rawDate) }.getOrNull() ?: return rawDate
            // Rewritten as year-month-day with the weekday name in the device's locale, so the
            // label language follows the phone while parsing stays in English.
            return SimpleDateFormat("yyyy-MM-dd EEEE HH:mm", Locale.getDefault()).format(parsed)
        }

        internal fun parseCapturedAtEpochMs(rawDate: String): Long? {
            return runCatching { sourceDateFormat.parse(rawDate)?.time }.getOrNull()
        }

        /**
         * Sizes are binary multiples read case-insensitively. "512K" gives 524288 and "1.5 gb"
         * gives 1610612736. A bare number without a unit letter does not match and returns null.
         */
        internal fun parseDisplayedSize(rawSize: String): Long? {
            val normalized = rawSize.trim().uppercase(Locale.US)
            val match = Regex("""([0-9]+(?:\.[0-9]+)?)\s*([KMGTP])B?""").matchEntire(normalized) ?: return null
            val value = match.groupValues[1].toDoubleOrNull() ?: return null
            val multiplier = when (match.groupValues[2]) {
                "K" -> 1024.0
                "M" -> 1024.0 * 1024.0
                "G" -> 1024.0 * 1024.0 * 1024.0
                "T" -> 1024.0 * 1024.0 * 1024.0 * 1024.0
                else -> 1.0
            }
            return (value * multiplier).toLong()
        }

        private fun MatchResult.toDirectoryEntry(baseUrl: String): DirectoryVideoEntry? {
            val relativePath = groupValues.getOrNull(1)?.trim().orEmpty()
            // Rows with a blank href produce no entry.
            if (relativePath.isBlank()) return null
            val absolutePath = resolveAgainstBase(baseUrl, relativePath)
            val rawCapturedAt = groupValues.getOrNull(2)?.trim().orEmpty()
            val displayedSize = groupValues.getOrNull(4)?.trim().orEmpty()
            // The display name is the last segment of the resolved URL, so it is never empty for a
            // matched .mp4 link.
            return DirectoryVideoEntry(
                displayName = absolutePath.substringAfterLast('/'),
                downloadUrl = absolutePath,
                capturedAtLabel = formatCapturedAt(rawCapturedAt),
                capturedAtEpochMs = parseCapturedAtEpochMs(rawCapturedAt),
                fileSizeBytes = parseDisplayedSize(displayedSize)
            )
        }

        private fun resolveAgainstBase(baseUrl: String, path: String): String {
            return if (path.startsWith("http://") || path.startsWith("https://")) {
                path
            } else {
                val baseIndex = baseUrl.indexOf("/DCIM/")
                if (baseIndex >= 0) {
                    baseUrl.substring(0, baseIndex) + path
                } else if (baseUrl.endsWith("/")) {
                    baseUrl + path.substringAfterLast('/')
                } else {
                    baseUrl.substringBeforeLast('/') + "/" + path.substringAfterLast('/')
                }
            }
        }
    }
}
