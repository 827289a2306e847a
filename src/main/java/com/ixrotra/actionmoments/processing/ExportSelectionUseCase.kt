/*
 * Exports the clips marked selected, one after another, through an injected export function and
 * tallies the outcome. Each clip triggers two progress callbacks, one before and one after its
 * export, both carrying the running counts. The final Summary repeats those totals together with
 * the first error message and the exported URIs.
 */
package com.ixrotra.actionmoments.processing

import android.net.Uri
import com.ixrotra.actionmoments.model.CandidateClip
import com.ixrotra.actionmoments.processing.ClipExporter.ExportOptions

/** 已勾选结果的批量导出逻辑。 */
class ExportSelectionUseCase(private val exportClip: (Uri, Long, Long, ExportOptions) -> Result<Uri>) {
    /**
     * Snapshot of the running totals at one callback; currentIndex is 1-based.
     */
    data class Progress(
        val currentIndex: Int,
        val totalCount: Int,
        val clip: CandidateClip,
        val successCount: Int,
        val failedCount: Int,
        val successDurationMs: Long
    )

    data class Summary(
        val selectedCount: Int,
        val successCount: Int,
        val failedCount: Int,
        val successDurationMs: Long,
        val firstError: String?,
        val successUris: List<Uri> = emptyList()
    )

    /**
     * Adapts a ClipExporter by passing its export method as the export function.
     */
    constructor(exporter: ClipExporter) : this(exporter::export)

    /** 批量导出当前勾选片段，并通过 onProgress 上报逐段进度。 */
    fun run(
        video: Uri,
        clips: List<CandidateClip>,
        options: ExportOptions = ExportOptions(),
        onProgress: ((Progress) -> Unit)? = null
    ): Summary {
        /**
         * Unselected clips are skipped; with none selected, no callback fires and every count in
         * the Summary is zero.
         */
        val selectedClips = clips.filter { it.selected }
        var successCount = 0
        var failedCount = 0
        var successDurationMs = 0L
        var firstError: String? = null
        val successUris = mutableListOf<Uri>()

        selectedClips.forEachIndexed { index, clip ->
            onProgress?.invoke(
                Progress(
                    currentIndex = index + 1,
                    totalCount = selectedClips.size,
                    clip = clip,
                    successCount = successCount,
                    failedCount = failedCount,
                    successDurationMs = successDurationMs
                )
            )

            // Only failures returned inside the Result are counted; an exception thrown by
            // exportClip itself leaves run.
            exportClip(video, clip.startMs, clip.endMs, options)
                .onSuccess { exportedUri ->
                    successCount += 1
                    // Clamped so a clip whose end precedes its start adds 0 instead of a negative
                    // duration.
                    successDurationMs += (clip.endMs - clip.startMs).coerceAtLeast(0L)
                    exportedUri?.let { successUris.add(it) }
                }
                .onFailure { throwable ->
                    failedCount += 1
                    // Keeps only the first failure's message, with a fixed fallback when the
                    // throwable has none.
                    if (firstError == null) {
                        firstError = throwable.message ?: "未知错误"
                    }
                }

            // Second report for the same index, now including this clip's result.
            onProgress?.invoke(
                Progress(
                    currentIndex = index + 1,
                    totalCount = selectedClips.size,
                    clip = clip,
                    successCount = successCount,
                    failedCount = failedCount,
                    successDurationMs = successDurationMs
                )
            )
        }

        return Summary(
            selectedCount = selectedClips.size,
            successCount = successCount,
            failedCount = failedCount,
            successDurationMs = successDurationMs,
            firstError = firstError,
            successUris = successUris
        )
    }
}
