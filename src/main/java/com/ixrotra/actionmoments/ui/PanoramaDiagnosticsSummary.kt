/*
 * Builds a one-line panorama diagnostics text from pipeline diagnostics, or returns null unless
 * the config was patched or a route tag starts with "panorama_". Parts are added in a fixed order
 * and joined with " · ": the config patch note, the seam count, the camera-like count, then the
 * tag list.
 */
package com.ixrotra.actionmoments.ui

import android.content.Context
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.processing.ClipRecallEngine

internal fun buildPanoramaDiagnosticsSummary(
    context: Context,
    diagnostics: ClipRecallEngine.PipelineDiagnostics?
): String? {
    if (diagnostics == null) return null
    val hasPanoramaSignal = diagnostics.panoramaConfigPatched ||
        diagnostics.routeDiagnosticTags.any { it.startsWith("panorama_") }
    if (!hasPanoramaSignal) return null

    val parts = mutableListOf<String>()
    if (diagnostics.panoramaConfigPatched) {
        parts += context.getString(R.string.panorama_diagnostics_config_patched)
    }
    // Counts of zero or less add nothing, so a patched config with no adjustments gives just the
    // patch note.
    if (diagnostics.panoramaSeamAdjustmentCount > 0) {
        parts += context.getString(
            R.string.panorama_diagnostics_seam_adjustments,
            diagnostics.panoramaSeamAdjustmentCount
        )
    }
    if (diagnostics.panoramaCameraLikeAdjustmentCount > 0) {
        parts += context.getString(
            R.string.panorama_diagnostics_camera_like_adjustments,
            diagnostics.panoramaCameraLikeAdjustmentCount
        )
    }
    // Duplicates are removed before mapping. Known tags become localized labels and others appear
    // raw, so [panorama_route, panorama_route, panorama_x] becomes the route label followed by
    // panorama_x, joined by a comma.
    val visibleTags = diagnostics.routeDiagnosticTags
        .filter { it.startsWith("panorama_") }
        .distinct()
        .takeIf { it.isNotEmpty() }
        ?.joinToString(",") { tag ->
            when (tag) {
                "panorama_config_patch" -> context.getString(R.string.panorama_diagnostics_tag_config)
                "panorama_signal_policy" -> context.getString(R.string.panorama_diagnostics_tag_policy)
                "panorama_camera_like_suppression" -> context.getString(R.string.panorama_diagnostics_tag_camera_like)
                "panorama_seam_suppression" -> context.getString(R.string.panorama_diagnostics_tag_seam)
                "panorama_route" -> context.getString(R.string.panorama_diagnostics_tag_route)
                else -> tag
            }
        }
    if (visibleTags != null) {
        parts += context.getString(R.string.panorama_diagnostics_tags, visibleTags)
    }
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}
