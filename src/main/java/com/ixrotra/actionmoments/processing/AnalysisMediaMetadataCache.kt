/*
 * Remembers each video's duration and panorama inspection result in one shared map, keyed by the
 * URI string. Each lookup checks the map under its lock and does the slow media read outside the
 * lock. It then merges the result into the entry with copy, so a field cached by the other method
 * is kept.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.ixrotra.actionmoments.PanoramaVideoInfo
import com.ixrotra.actionmoments.inspectPanoramaVideo

/**
 * Once a 49th entry is inserted, the least recently accessed entry is dropped, so at most 48 are
 * kept.
 */
private const val ANALYSIS_MEDIA_METADATA_CACHE_LIMIT = 48

internal object AnalysisMediaMetadataCache {
    // Access-ordered map, so the least recently used entry is evicted first.
    private val cache = object : LinkedHashMap<String, CachedAnalysisMediaMetadata>(
        16,
        0.75f,
        true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedAnalysisMediaMetadata>?): Boolean {
            return size > ANALYSIS_MEDIA_METADATA_CACHE_LIMIT
        }
    }

    fun readDurationMs(context: Context, uri: Uri): Long {
        val key = uri.toString()
        synchronized(cache) {
            // A cached duration is returned without opening the media again, even a 0 from an
            // earlier failed read.
            cache[key]?.durationMs?.let { return it }
        }
        val duration = readDurationDirect(context, uri)
        synchronized(cache) {
            val existing = cache[key] ?: CachedAnalysisMediaMetadata()
            cache[key] = existing.copy(durationMs = duration)
        }
        return duration
    }

    fun inspectPanorama(context: Context, uri: Uri): PanoramaVideoInfo? {
        val key = uri.toString()
        synchronized(cache) {
            // The separate flag lets a cached null result count as known, because panoramaInfo
            // alone can't tell a cached null from a URI never inspected.
            if (cache[key]?.hasPanoramaInfo == true) {
                return cache[key]?.panoramaInfo
            }
        }
        // Any exception from inspection becomes null and is cached like a real answer.
        val info = runCatching { com.ixrotra.actionmoments.inspectPanoramaVideo(context, uri) }.getOrNull()
        synchronized(cache) {
            val existing = cache[key] ?: CachedAnalysisMediaMetadata()
            cache[key] = existing.copy(
                panoramaInfo = info,
                hasPanoramaInfo = true
            )
        }
        return info
    }

    private fun readDurationDirect(context: Context, uri: Uri): Long {
        val retriever = MediaMetadataRetriever()
        // Missing, non-numeric or failing duration metadata all yield 0 instead of throwing.
        return try {
            retriever.setDataSourceCompat(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?: 0L
        } catch (_: Throwable) {
            0L
        } finally {
            // Release runs even after a failure, and any error it throws is swallowed.
            runCatching { retriever.release() }
        }
    }
}
