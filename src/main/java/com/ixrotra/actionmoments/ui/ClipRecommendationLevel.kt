/*
 * Maps a confidence score to one of three recommendation levels, each with a star count and a
 * content-description string resource.
 */
package com.ixrotra.actionmoments.ui

import androidx.annotation.StringRes
import com.ixrotra.actionmoments.R

internal enum class ClipRecommendationLevel(
    val activeStars: Int,
    @param:StringRes val contentDescriptionRes: Int
) {
    HIGH(
        activeStars = 3,
        contentDescriptionRes = R.string.cd_clip_recommendation_high
    ),
    MEDIUM(
        activeStars = 2,
        contentDescriptionRes = R.string.cd_clip_recommendation_medium
    ),
    LOW(
        activeStars = 1,
        contentDescriptionRes = R.string.cd_clip_recommendation_low
    );

    companion object {
        fun fromConfidence(confidence: Float): ClipRecommendationLevel {
            // The value is clamped first, so 0.85 passes 0.78 but not 0.92 and gives MEDIUM with
            // two stars, while 1.4 clamps to 1 and gives HIGH.
            val normalizedConfidence = confidence.coerceIn(0f, 1f)
            return when {
                normalizedConfidence >= 0.92f -> HIGH
                normalizedConfidence >= 0.78f -> MEDIUM
                else -> LOW
            }
        }
    }
}
