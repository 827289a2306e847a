/*
 * Estimates a loudness-like envelope for the first audio track of a media file without decoding
 * PCM. scan walks the compressed samples with MediaExtractor and adds each sample's byte size into
 * fixed-time buckets. buildBuckets then averages, smooths and normalizes these sums to 0..1. The
 * resulting ScanResult answers point queries and derives JUMP, BREAKOUT and SUSTAIN events from
 * neighbouring buckets and runs. Progress goes through an optional throttled callback, and any
 * failure yields an empty result instead of an exception.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * 音频包络扫描器。
 *
 * 用 [MediaExtractor] 逐帧读 +（仅以字节数代理的）能量累计，避免完整 PCM 解码。
 */
class AudioEnergyScanner(
    private val context: Context,
) {

    /** 一个桶内的能量快照（相对值 0-1）。 */
    data class BucketEnergy(
        val startMs: Long,
        val energy: Double,     // 对桶内采样大小的归一化累计
        val frameCount: Int,
    )

    /**
     * 扫描参数。默认 500ms 桶，最多扫 8MB 原始比特流（轻量保护上限）。
     */
    data class Config(
        val bucketMs: Long = 500,
        val minFramesPerBucket: Int = 2,
        val smoothingRadius: Int = 1,
        val maxScanBytes: Long = 8L * 1024 * 1024,
    )

    enum class EventKind { JUMP, SUSTAIN, BREAKOUT }

    data class ScanResult(
        val buckets: List<BucketEnergy>,
        val bucketMs: Long,
    ) {
        val isEmpty: Boolean get() = buckets.isEmpty()

        /** 在某个时刻取所在桶的能量。越界时取首/末桶，无桶返回 0。 */
        fun energyAt(timeMs: Long): Double {
            if (buckets.isEmpty()) return 0.0
            // The bucket index is the time divided by the bucket length, clamped to the list. For
            // example, 1200 ms with 500 ms buckets gives bucket 2, and negative times map to
            // bucket 0.
            val idx = (timeMs / bucketMs).toInt().coerceIn(0, buckets.size - 1)
            return buckets[idx].energy
        }

        /** 能量变化率（与前一桶的差，绝对值）。 */
        fun energyDeltaAt(timeMs: Long): Double {
            if (buckets.size < 2) return 0.0
            // The lower clamp of 1 keeps idx - 1 valid, so a time inside the first bucket compares
            // buckets 1 and 0.
            val idx = (timeMs / bucketMs).toInt().coerceIn(1, buckets.size - 1)
            return kotlin.math.abs(buckets[idx].energy - buckets[idx - 1].energy)
        }

        /**
         * 识别三类音频事件：
         * - **JUMP**：相邻桶能量跳变超阈值（例如能量从 0.2 跳到 0.7）
         * - **SUSTAIN**：连续 K 桶能量 ≥ 阈值
         * - **BREAKOUT**：低能量段之后出现能量跳升
         *
         * 返回事件 = (kind, 时间戳 ms, 强度 0..1)，按时间戳排序。
         */
        fun detectEvents(
            jumpThreshold: Double,
            sustainThreshold: Double,
            sustainMinConsecutiveBuckets: Int,
            breakoutQuietThreshold: Double,
            breakoutJumpThreshold: Double,
        ): List<DerivedEvent> {
            if (buckets.isEmpty()) return emptyList()
            val events = mutableListOf<DerivedEvent>()

            // 1) JUMP + BREAKOUT：扫描相邻桶
            for (i in 1 until buckets.size) {
                val prev = buckets[i - 1]
                val cur = buckets[i]
                val delta = kotlin.math.abs(cur.energy - prev.energy)
                if (delta >= jumpThreshold) {
                    // The event is placed at the middle of the later bucket, and its strength is
                    // the size of the change.
                    events += DerivedEvent(EventKind.JUMP, cur.startMs + bucketMs / 2, delta.coerceIn(0.0, 1.0))
                }
                // A BREAKOUT needs a quiet previous bucket, a current bucket reaching
                // sustainThreshold, and a rise of at least breakoutJumpThreshold. The same pair
                // can also have produced a JUMP above.
                if (prev.energy <= breakoutQuietThreshold &&
                    cur.energy >= sustainThreshold &&
                    (cur.energy - prev.energy) >= breakoutJumpThreshold
                ) {
                    // For example, a change from 0.1 to 0.8 gives max(0.8, 0.7) = 0.8.
                    val strength = max(cur.energy, cur.energy - prev.energy)
                    events += DerivedEvent(EventKind.BREAKOUT, cur.startMs + bucketMs / 2, strength.coerceIn(0.0, 1.0))
                }
            }

            // 2) SUSTAIN：连续 K 桶能量 ≥ threshold
            val k = sustainMinConsecutiveBuckets.coerceAtLeast(2)
            var runStart = -1
            var runPeak = 0.0
            var runSum = 0.0
            var runCount = 0
            // A run is emitted only if one is open and it holds at least k buckets, and the state
            // is reset either way. For example, loud buckets 2..4 at 500 ms give startMs 1000,
            // endMs 2500 and a center of 1750.
            fun flushRun(endExclusive: Int) {
                if (runStart in buckets.indices && runCount >= k) {
                    val startMs = buckets[runStart].startMs
                    val endMs = buckets[endExclusive - 1].startMs + bucketMs
                    val avg = (runSum / runCount).coerceIn(0.0, 1.0)
                    // The strength leans on the average. For example, avg 0.6 and peak 1.0 give
                    // 0.45 + 0.25 = 0.7.
                    val strength = (avg * 0.75 + runPeak * 0.25).coerceIn(0.0, 1.0)
                    events += DerivedEvent(EventKind.SUSTAIN, (startMs + endMs) / 2, strength)
                }
                runStart = -1; runPeak = 0.0; runSum = 0.0; runCount = 0
            }
            buckets.forEachIndexed { idx, b ->
                if (b.energy >= sustainThreshold) {
                    if (runStart < 0) runStart = idx
                    runSum += b.energy
                    runPeak = max(runPeak, b.energy)
                    runCount++
                } else {
                    flushRun(idx)
                }
            }
            // This closes a run that lasts up to the last bucket, which the loop itself never
            // flushes.
            flushRun(buckets.size)

            // sortedBy is stable, so events sharing a center keep insertion order: JUMP before
            // BREAKOUT, then SUSTAIN.
            return events.sortedBy { it.centerMs }
        }

        data class DerivedEvent(val kind: EventKind, val centerMs: Long, val strength: Double)
    }

    companion object {
        /** 进度回调的节流步长：只有相邻回调进度差 >= 2% 才真正触发。 */
        private const val PROGRESS_EMIT_STEP = 0.02f
    }

    fun scan(
        uri: Uri,
        durationMs: Long,
        config: Config = Config(),
        /**
         * 进度回调 0f..1f，按时间戳占 [durationMs] 的比例估算。
         *
         * 注意：底层 [MediaExtractor] 并不直接暴露文件字节进度，这里这个「时间戳已读比例」是一个近似代理。
         *
         * 节流：两次回调之间进度 < 2% 自动跳过；
         * 首次回调传 0f、结束时必传 1f（即使没达到阈值）。
         */
        onProgress: ((Float) -> Unit)? = null,
    ): ScanResult {
        // A non-positive duration returns an empty result before any extractor work.
        if (durationMs <= 0L) return ScanResult(emptyList(), config.bucketMs)

        val extractor = MediaExtractor()
        try {
            extractor.setDataSourceCompat(context, uri)
            // When there is no audio track, the result is empty, and the finally block still
            // releases the extractor.
            val audioTrack = findAudioTrack(extractor) ?: return ScanResult(emptyList(), config.bucketMs)
            val format = extractor.getTrackFormat(audioTrack)
            // The read buffer is sized from the track's declared maximum sample size, falling back
            // to 64 KiB, and is never smaller than 4096 bytes.
            val maxInputSize = format.getIntegerOrNull(MediaFormat.KEY_MAX_INPUT_SIZE) ?: 64 * 1024
            extractor.selectTrack(audioTrack)

            // There is one extra bucket for the tail. For example, 1200 ms with 500 ms buckets
            // gives 3 buckets starting at 0, 500 and 1000. Later timestamps are clamped into the
            // last bucket.
            val bucketCount = ((durationMs / config.bucketMs) + 1).toInt().coerceAtLeast(1)
            val sums = DoubleArray(bucketCount)
            val counts = IntArray(bucketCount)

            val buffer = ByteBuffer.allocate(maxInputSize.coerceAtLeast(4096))
            var totalBytes = 0L
            var lastEmittedProgress = -1f

            // This shares lastEmittedProgress across calls. The first call and any value of 1
            // always pass, while others need a rise of at least PROGRESS_EMIT_STEP.
            fun emitProgress(progress: Float) {
                val clamped = progress.coerceIn(0f, 1f)
                if (onProgress == null) return
                // 首次或已达终点 → 强制回调；否则按步长节流
                val shouldEmit = lastEmittedProgress < 0f ||
                    clamped >= 1f ||
                    (clamped - lastEmittedProgress) >= PROGRESS_EMIT_STEP
                if (shouldEmit) {
                    lastEmittedProgress = clamped
                    onProgress(clamped)
                }
            }

            // 初始触发一次 0f
            emitProgress(0f)
            while (true) {
                val sampleTimeUs = extractor.sampleTime
                // A negative sample time means the extractor has no more samples.
                if (sampleTimeUs < 0) break
                buffer.clear()
                val sampleSize = extractor.readSampleData(buffer, 0)
                // Empty reads are skipped without counting a frame in any bucket.
                if (sampleSize <= 0) {
                    extractor.advance()
                    continue
                }
                val tMs = sampleTimeUs / 1000L
                val bucketIdx = (tMs / config.bucketMs).toInt().coerceIn(0, bucketCount - 1)
                // The byte size of a compressed sample stands in for its energy.
                sums[bucketIdx] += sampleSize.toDouble()
                counts[bucketIdx]++
                // 按采样时间戳占片长的比例，给出进度
                emitProgress(tMs.toFloat() / durationMs.coerceAtLeast(1L))

                totalBytes += sampleSize
                // Once the byte cap is hit, later buckets keep zero counts and end up with energy
                // 0.
                if (totalBytes >= config.maxScanBytes) break
                extractor.advance()
            }

            val buckets = buildBuckets(sums, counts, config)
            // The final 1f is forced on success. The error path returns without it.
            emitProgress(1f)
            return ScanResult(buckets, config.bucketMs)
        } catch (t: Throwable) {
            // Any throwable, including a data source that cannot be opened, yields an empty
            // result.
            return ScanResult(emptyList(), config.bucketMs)
        } finally {
            extractor.release()
        }
    }

    private fun findAudioTrack(extractor: MediaExtractor): Int? {
        for (i in 0 until extractor.trackCount) {
            // A track with no MIME becomes an empty string and is not matched.
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).orEmpty()
            if (mime.startsWith("audio/")) return i
        }
        return null
    }

    private fun MediaFormat.getIntegerOrNull(key: String): Int? =
        if (containsKey(key)) getInteger(key) else null

    private fun buildBuckets(
        sums: DoubleArray,
        counts: IntArray,
        config: Config,
    ): List<BucketEnergy> {
        // This gives the average bytes per frame, for example a sum of 3000 over 3 frames gives
        // 1000. Buckets with fewer than minFramesPerBucket frames are set to 0.
        val averaged = DoubleArray(sums.size) { i ->
            if (counts[i] >= config.minFramesPerBucket) sums[i] / counts[i] else 0.0
        }
        val smoothed = if (config.smoothingRadius > 0) smooth(averaged, config.smoothingRadius) else averaged
        // An all-zero or empty envelope returns no buckets, so the normalization below never
        // divides by zero.
        val maxE = smoothed.maxOrNull()?.takeIf { it > 0 } ?: return emptyList()
        // Each value is divided by the maximum, so the loudest smoothed bucket becomes 1.0.
        return smoothed.mapIndexed { i, v ->
            BucketEnergy(
                startMs = i * config.bucketMs,
                energy = (v / maxE).coerceIn(0.0, 1.0),
                frameCount = counts[i],
            )
        }
    }

    private fun smooth(data: DoubleArray, radius: Int): DoubleArray {
        val out = DoubleArray(data.size)
        for (i in data.indices) {
            var sum = 0.0
            var cnt = 0
            // The window is clipped at the edges, so the edge averages use fewer values. For
            // example, radius 1 on [0, 3, 6] gives [1.5, 3, 4.5].
            for (j in (i - radius).coerceAtLeast(0)..(i + radius).coerceAtMost(data.size - 1)) {
                sum += data[j]; cnt++
            }
            out[i] = if (cnt > 0) sum / cnt else 0.0
        }
        return out
    }
}
