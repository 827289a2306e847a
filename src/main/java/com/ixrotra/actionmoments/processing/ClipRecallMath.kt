/*
 * Stateless helpers with no shared state. They average a motion series over a window, read a
 * percentile, interpolate between two timestamps, pick a stage label for a representative index,
 * score one RGB pixel for skin tone and grab a scaled frame near a timestamp.
 */
package com.ixrotra.actionmoments.processing

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.ixrotra.actionmoments.model.ClipReasonIds
import kotlin.math.max
import kotlin.math.min

internal fun smoothMotion(
    values: List<Double>,
    index: Int,
    radius: Int,
): Double {
    if (values.isEmpty()) return 0.0
    // A negative radius means no neighbours. Near the edges the window is clipped, so with 5
    // values, index 0 and radius 2 it averages indices 0..2 only.
    val safeRadius = radius.coerceAtLeast(0)
    var sum = 0.0
    var count = 0
    val from = (index - safeRadius).coerceAtLeast(0)
    val to = (index + safeRadius).coerceAtMost(values.lastIndex)
    for (cursor in from..to) {
        sum += values[cursor]
        count += 1
    }
    // The count is zero when the index is so far outside the list that from passes to: for
    // example, index 10 with radius 1 over 5 values.
    return if (count == 0) 0.0 else sum / count
}

internal fun percentile(
    values: List<Double>,
    p: Double,
): Double {
    if (values.isEmpty()) return 0.0
    val sorted = values.sorted()
    // The index is rounded down from p times the last index. For 4 values and p = 0.5, 1.5 becomes
    // 1, which is the second smallest value.
    val index = (p.coerceIn(0.0, 1.0) * sorted.lastIndex).toInt()
    return sorted[index.coerceIn(0, sorted.lastIndex)]
}

internal fun interpolate(
    start: Long,
    end: Long,
    ratio: Double,
): Long {
    val safeRatio = ratio.coerceIn(0.0, 1.0)
    // End must not be below start, or coerceIn throws. For example, 1000 to 2000 at ratio 0.25
    // gives 1250.
    return (start + ((end - start) * safeRatio).toLong()).coerceIn(start, end)
}

internal fun anchorLabel(
    total: Int,
    index: Int,
): String =
    when (total) {
        // For totals 3 to 5, the index must be below the total or the list lookup throws. Any
        // other total gets the fallback whatever the index.
        3 ->
            listOf(
                ClipReasonIds.STAGE_REPRESENTATIVE_EARLY,
                ClipReasonIds.STAGE_REPRESENTATIVE_MID,
                ClipReasonIds.STAGE_REPRESENTATIVE_LATE,
            )[index]

        4 ->
            listOf(
                ClipReasonIds.STAGE_REPRESENTATIVE_EARLY,
                ClipReasonIds.STAGE_REPRESENTATIVE_EARLY_MID,
                ClipReasonIds.STAGE_REPRESENTATIVE_LATE_MID,
                ClipReasonIds.STAGE_REPRESENTATIVE_LATE,
            )[index]

        5 ->
            listOf(
                ClipReasonIds.STAGE_REPRESENTATIVE_EARLY,
                ClipReasonIds.STAGE_REPRESENTATIVE_EARLY_MID,
                ClipReasonIds.STAGE_REPRESENTATIVE_MID,
                ClipReasonIds.STAGE_REPRESENTATIVE_LATE_MID,
                ClipReasonIds.STAGE_REPRESENTATIVE_LATE,
            )[index]

        else -> ClipReasonIds.STAGE_REPRESENTATIVE_FALLBACK
    }

internal fun estimatePersonLikelihood(
    r: Int,
    g: Int,
    b: Int,
): Float {
    val rd = r.toDouble()
    val gd = g.toDouble()
    val bd = b.toDouble()
    // These are the standard RGB-to-YCbCr chroma formulas. Cb and Cr must both fall in fixed
    // ranges before the pixel counts at all.
    val ycbcrB = 128.0 - 0.168736 * rd - 0.331264 * gd + 0.5 * bd
    val ycbcrR = 0.5 * rd + 128.0 - 0.418688 * gd - 0.081312 * bd

    val inSkinToneRange = ycbcrB in 77.0..140.0 && ycbcrR in 133.0..178.0
    if (!inSkinToneRange) return 0f

    val maxChannel = max(max(r, g), b).toDouble()
    val minChannel = min(min(r, g), b).toDouble()
    val saturation = if (maxChannel <= 0.0) 0.0 else (maxChannel - minChannel) / maxChannel
    if (saturation < 0.08) return 0f

    // For RGB (200,150,120): Cb is about 104.6, Cr about 155.4 and saturation 0.4. That gives 0.55
    // × 0.499 + 0.45 × 0.711, about 0.594.
    val chromaScore = ((ycbcrR - 133.0) / 45.0).coerceIn(0.0, 1.0)
    val saturationScore = ((saturation - 0.08) / 0.45).coerceIn(0.0, 1.0)
    return (0.55 * chromaScore + 0.45 * saturationScore)
        .toFloat()
        .coerceIn(0f, 1f)
}

internal fun readSampleBitmap(
    retriever: MediaMetadataRetriever,
    timeMs: Long,
    targetSize: Int,
): Bitmap? {
    val timeUs = timeMs * 1000
    // On API 27 and later the frame comes back scaled to fit targetSize; older versions return it
    // full size. CLOSEST_SYNC may return a frame from a different time than the one asked for.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        retriever.getScaledFrameAtTime(
            timeUs,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            targetSize,
            targetSize,
        )
    } else {
        retriever.getFrameAtTime(
            timeUs,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
        )
    }
}
