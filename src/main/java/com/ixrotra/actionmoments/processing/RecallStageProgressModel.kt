package com.ixrotra.actionmoments.processing

/**
 * Stage-weight model for the recall pipeline. Maps each stage's local progress (0..1) onto the
 * overall progress, with the stages laid out one after another by their weights.
 */
internal data class RecallStageProgressModel(
    val visualWeight: Float,
    val audioWeight: Float,
    val finalizingWeight: Float,
) {
    /**
     * The floor of 1 avoids dividing by zero. If the weights sum below 1, the final stage ends
     * short of 1.
     */
    private val totalWeight = (visualWeight + audioWeight + finalizingWeight).coerceAtLeast(1f)

    fun visualProgress(localProgress: Float): Float =
        (visualWeight * localProgress.coerceIn(0f, 1f) / totalWeight).coerceIn(0f, 1f)

    /**
     * Audio starts after the full visual weight. For example, weights 6, 3, 1 and audio 0.5 give
     * (6 + 1.5) / 10 = 0.75.
     */
    fun audioProgress(localProgress: Float): Float =
        ((visualWeight + audioWeight * localProgress.coerceIn(0f, 1f)) / totalWeight).coerceIn(0f, 1f)

    fun finalizingProgress(localProgress: Float): Float =
        ((visualWeight + audioWeight + finalizingWeight * localProgress.coerceIn(0f, 1f)) / totalWeight)
            .coerceIn(0f, 1f)
}
