/*
 * Sets the naming, retention and size-budget rules for a directory of cached analysis videos. The
 * naming helpers put a fixed prefix, or a random per-session prefix, before a sanitized name.
 * trimCacheToBudget evicts files oldest-first by modification time, so touchCacheFile marks a file
 * as recently used. resolveAnalysisCacheFile accepts a file URI only when its canonical path lies
 * inside the cache directory. The cache limit is process-wide state that serves as the default
 * trim budget.
 */
package com.ixrotra.actionmoments.camera

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.util.UUID

private const val ANALYSIS_CACHE_PREFIX = "analysis_"

private const val SESSION_ANALYSIS_CACHE_PREFIX = "analysis_session_"

private const val MIN_CAMERA_VIDEO_DURATION_MS = 1_000L

private const val DEFAULT_CACHE_RESERVE_BYTES = 512L * 1024L * 1024L

const val ANALYSIS_CACHE_DIR = "analysis-video-cache"

const val MAX_ANALYSIS_CACHE_BYTES = 2L * 1024L * 1024L * 1024L

object CameraAnalysisCachePolicy {
    /**
     * Volatile, so a limit set on one thread is visible to readers on other threads.
     */
    @Volatile
    private var configuredCacheLimitBytes: Long = MAX_ANALYSIS_CACHE_BYTES

    fun currentCacheLimitBytes(): Long = configuredCacheLimitBytes

    fun updateCacheLimitBytes(maxBytes: Long) {
        // The limit never goes below 1 GiB.
        configuredCacheLimitBytes = maxBytes.coerceAtLeast(1024L * 1024L * 1024L)
    }

    fun buildSanitizedCacheFileName(
        originalName: String,
    ): String {
        // "my clip#1" becomes "my_clip_1", and because it has no dot it becomes "my_clip_1.mp4".
        val sanitized = originalName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return if (sanitized.contains('.')) sanitized else "$sanitized.mp4"
    }

    fun buildAnalysisCacheFileName(
        originalName: String,
    ): String {
        return ANALYSIS_CACHE_PREFIX + buildSanitizedCacheFileName(originalName)
    }

    fun buildEphemeralAnalysisCacheFileName(
        originalName: String,
    ): String {
        // A dash-free random UUID makes each session name unique, even for the same original name.
        val sessionId = UUID.randomUUID().toString().replace("-", "")
        return SESSION_ANALYSIS_CACHE_PREFIX + sessionId + "_" + buildSanitizedCacheFileName(originalName)
    }

    fun shouldKeepCameraVideo(durationMs: Long?): Boolean {
        // An unknown duration keeps the video, while 999 ms is discarded.
        return durationMs == null || durationMs >= MIN_CAMERA_VIDEO_DURATION_MS
    }

    fun isReusableAnalysisCache(
        expectedBytes: Long?,
        cachedBytes: Long,
    ): Boolean {
        // A zero-byte file is never reused, and a null expected size accepts any positive size.
        if (cachedBytes <= 0L) return false
        return expectedBytes == null || cachedBytes == expectedBytes
    }

    fun clearStaleAnalysisCache(
        cacheDir: File,
        keepFileName: String?,
    ) {
        // If the directory cannot be listed, nothing is deleted, and failed deletes are ignored.
        cacheDir.listFiles()?.forEach { file ->
            if (keepFileName == null || file.name != keepFileName) {
                file.delete()
            }
        }
    }

    fun clearAllAnalysisCache(
        cacheDir: File,
    ) {
        // A null keep name removes every listed entry.
        clearStaleAnalysisCache(
            cacheDir = cacheDir,
            keepFileName = null,
        )
    }

    fun cacheUsageBytes(
        cacheDir: File,
    ): Long {
        // Only top-level regular files are counted, and an unlistable directory reports 0.
        return cacheDir.listFiles()
            ?.filter { it.isFile }
            ?.sumOf { it.length().coerceAtLeast(0L) }
            ?: 0L
    }

    // Deletes the oldest unprotected files until usage plus the reserve fits within maxBytes.
    fun trimCacheToBudget(
        cacheDir: File,
        maxBytes: Long = currentCacheLimitBytes(),
        reservedBytes: Long? = null,
        protectedFileNames: Set<String> = emptySet(),
    ) {
        // A non-positive budget disables trimming.
        if (maxBytes <= 0L) return

        val files = cacheDir.listFiles()?.filter { it.isFile } ?: return
        var totalBytes = files.sumOf { it.length().coerceAtLeast(0L) }
        // A null reserve uses 512 MiB and a negative reserve becomes 0, so with a 2 GiB budget,
        // files are removed until usage is at most 1.5 GiB.
        val reserve = (reservedBytes ?: DEFAULT_CACHE_RESERVE_BYTES).coerceAtLeast(0L)

        // Protected files still count toward the total but are never deleted, so trimming can end
        // above budget.
        files
            .filterNot { it.name in protectedFileNames }
            .sortedBy { it.lastModified() }
            .forEach { file ->
                if (totalBytes + reserve <= maxBytes) return

                val fileBytes = file.length().coerceAtLeast(0L)
                // Bytes are subtracted only after a successful delete, so a file that cannot be
                // deleted still counts.
                if (file.delete()) {
                    totalBytes -= fileBytes
                }
            }
    }

    fun touchCacheFile(
        file: File,
    ) {
        // A fresh timestamp moves the file to the end of the eviction order.
        file.setLastModified(System.currentTimeMillis())
    }

    fun resolveAnalysisCacheFile(
        cacheDir: File,
        uri: Uri?,
    ): File? {
        // Content and other non-file schemes yield null.
        if (uri == null || uri.scheme != ContentResolver.SCHEME_FILE) return null
        val path = uri.path ?: return null
        val candidate = File(path)

        // Canonical paths resolve ".." and symbolic links, and any exception counts as outside the
        // cache.
        val isInsideCache = runCatching {
            val cacheRootPath = cacheDir.canonicalFile.toPath()
            val candidatePath = candidate.canonicalFile.toPath()
            // Path.startsWith compares whole path elements, so a sibling such as
            // "analysis-video-cache2" does not match.
            candidatePath.startsWith(cacheRootPath)
        }.getOrDefault(false)

        return candidate.takeIf { isInsideCache }
    }
}
