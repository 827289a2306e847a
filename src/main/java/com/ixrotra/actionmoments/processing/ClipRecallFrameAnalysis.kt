/*
 * Turns one video frame into coarse statistics: mean and variance of luma over a grid of about 24
 * by 24 sampled pixels, plus a per-cell person likelihood. readFrameStats fetches the bitmap,
 * hands it to computeFrameStats and always recycles it. The raw per-cell likelihood is then
 * smoothed by refinePersonLikelihoodGrid. Only sampled arrays and numbers go into FrameStats,
 * never the bitmap itself.
 */
package com.ixrotra.actionmoments.processing

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import kotlin.math.max
import kotlin.math.min

internal fun readFrameStats(
    retriever: MediaMetadataRetriever,
    timeMs: Long,
    sampleFrameSizePx: Int,
    personVerticalContinuityBoost: Double,
    personNeighborhoodFloor: Double,
): FrameStats? {
    val bitmap = readSampleBitmap(retriever, timeMs, sampleFrameSizePx) ?: return null
    return try {
        computeFrameStats(
            bitmap = bitmap,
            personVerticalContinuityBoost = personVerticalContinuityBoost,
            personNeighborhoodFloor = personNeighborhoodFloor,
        )
    } catch (e: Throwable) {
        // A frame that cannot be analyzed yields no stats.
        null
    } finally {
        // This runs on success and on failure alike, so the caller never has to release the
        // bitmap.
        if (!bitmap.isRecycled) bitmap.recycle()
    }
}

internal fun computeFrameStats(
    bitmap: Bitmap,
    personVerticalContinuityBoost: Double,
    personNeighborhoodFloor: Double,
): FrameStats {
    val width = bitmap.width
    val height = bitmap.height
    if (width <= 0 || height <= 0) return FrameStats(0.0, 0.0)

    // The step is one twenty-fourth of each side, at least 1. A 500-pixel width gives a step of 20
    // and (499 / 20) + 1 = 25 columns. A 10-pixel width samples every pixel.
    val stepX = max(1, width / 24)
    val stepY = max(1, height / 24)
    // This count matches the iterations of the inner loop, so the grid index never goes past the
    // arrays.
    val nSampledW = ((width - 1) / stepX) + 1
    val nSampledH = ((height - 1) / stepY) + 1

    val sampledLumas = FloatArray(nSampledW * nSampledH)
    val sampledPersonLikelihood = FloatArray(nSampledW * nSampledH)

    var count = 0
    var sum = 0.0
    var sumSq = 0.0
    var sy = 0
    var ray = 0
    while (sy < height) {
        var sx = 0
        var rax = 0
        while (sx < width) {
            val pixel = bitmap.getPixel(sx, sy)
            // Alpha is ignored; only the 8-bit red, green and blue channels are read.
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            // These are the standard BT.601 luma weights, giving values from 0 to 255.
            val luma = (0.299 * r) + (0.587 * g) + (0.114 * b)
            sum += luma
            sumSq += luma * luma
            val idx = ray * nSampledW + rax
            sampledLumas[idx] = luma.toFloat()
            sampledPersonLikelihood[idx] = estimatePersonLikelihood(r, g, b)
            count += 1
            sx += stepX
            rax++
        }
        sy += stepY
        ray++
    }

    if (count == 0) return FrameStats(0.0, 0.0)
    val mean = sum / count
    // Variance is the mean of squares minus the square of the mean. Rounding can push it slightly
    // below zero, hence the clamp.
    val variance = ((sumSq / count) - (mean * mean)).coerceAtLeast(0.0)

    val refinedPersonLikelihood = refinePersonLikelihoodGrid(
        rawLikelihood = sampledPersonLikelihood,
        gridWidth = nSampledW,
        gridHeight = nSampledH,
        personVerticalContinuityBoost = personVerticalContinuityBoost,
        personNeighborhoodFloor = personNeighborhoodFloor,
    )

    return FrameStats(
        mean,
        variance,
        0.5,
        0.5,
        nSampledW,
        nSampledH,
        sampledLumas,
        refinedPersonLikelihood,
    )
}

internal fun refinePersonLikelihoodGrid(
    rawLikelihood: FloatArray,
    gridWidth: Int,
    gridHeight: Int,
    personVerticalContinuityBoost: Double,
    personNeighborhoodFloor: Double,
): FloatArray {
    // For empty or bad dimensions the input array itself is returned, not a copy.
    if (rawLikelihood.isEmpty() || gridWidth <= 0 || gridHeight <= 0) return rawLikelihood
    val refined = FloatArray(rawLikelihood.size)

    for (y in 0 until gridHeight) {
        for (x in 0 until gridWidth) {
            val idx = y * gridWidth + x
            val base = rawLikelihood[idx].coerceIn(0f, 1f).toDouble()
            // A cell with no raw likelihood stays at zero, so refinement never creates likelihood
            // from nothing.
            if (base <= 0.0) {
                refined[idx] = 0f
                continue
            }

            var neighborSum = 0.0
            var neighborCount = 0
            // The 3×3 window is cut off at the edges and includes the cell itself, so a corner
            // averages 4 cells.
            for (ny in max(0, y - 1)..min(gridHeight - 1, y + 1)) {
                for (nx in max(0, x - 1)..min(gridWidth - 1, x + 1)) {
                    neighborSum += rawLikelihood[(ny * gridWidth) + nx].coerceIn(0f, 1f)
                    neighborCount += 1
                }
            }
            val neighborhoodAvg = if (neighborCount > 0) neighborSum / neighborCount.toDouble() else 0.0

            // Missing rows above or below count as 0, which lowers continuity on the top and
            // bottom rows.
            val up = if (y > 0) rawLikelihood[((y - 1) * gridWidth) + x].coerceIn(0f, 1f).toDouble() else 0.0
            val down = if (y + 1 < gridHeight) {
                rawLikelihood[((y + 1) * gridWidth) + x].coerceIn(0f, 1f).toDouble()
            } else {
                0.0
            }
            // For example, base 0.6, up 0.6 and down 0 give 0.4 × 0.7 + 0.6 × 0.3 = 0.46.
            val verticalContinuity = (((base + up + down) / 3.0) * 0.7 + max(up, down) * 0.3).coerceIn(0.0, 1.0)

            val denoised = (base * 0.58 + neighborhoodAvg * 0.42).coerceIn(0.0, 1.0)
            // With a boost of 0.5, a continuity of 0.46 multiplies by 1.23; below 0.16 there is no
            // boost.
            val continuityBoost = if (verticalContinuity >= 0.16) {
                1.0 + verticalContinuity * personVerticalContinuityBoost
            } else {
                1.0
            }
            // Isolated cells, with weak neighbors and little vertical support, keep only 35% of
            // their value.
            val sparsePenalty = if (neighborhoodAvg < personNeighborhoodFloor && verticalContinuity < 0.12) {
                0.35
            } else {
                1.0
            }
            // Every step reads rawLikelihood rather than refined, so the result does not depend on
            // the order in which cells are visited.
            refined[idx] = (denoised * continuityBoost * sparsePenalty).toFloat().coerceIn(0f, 1f)
        }
    }
    return refined
}
