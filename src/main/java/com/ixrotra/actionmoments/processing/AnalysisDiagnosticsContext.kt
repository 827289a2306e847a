/*
 * Flattens the panorama fields of pipeline diagnostics into string key/value pairs. It returns an
 * empty map for null diagnostics or when no flag, counter or panorama_ tag shows panorama
 * activity.
 */
package com.ixrotra.actionmoments.processing

internal fun buildPanoramaDiagnosticsContext(
    diagnostics: ClipRecallEngine.PipelineDiagnostics?
): Map<String, String> {
    if (diagnostics == null) return emptyMap()
    // Keeps only tags prefixed panorama_, deduplicated in first-seen order.
    val routeDiagnosticTags = diagnostics.routeDiagnosticTags
        .filter { it.startsWith("panorama_") }
        .distinct()
    val hasPanoramaActivity =
        diagnostics.panoramaConfigPatched ||
            diagnostics.panoramaAdjustedSignalCount > 0 ||
            diagnostics.panoramaSeamAdjustmentCount > 0 ||
            diagnostics.panoramaCameraLikeAdjustmentCount > 0 ||
            routeDiagnosticTags.isNotEmpty()
    if (!hasPanoramaActivity) return emptyMap()

    // Once active, all four fields are emitted even when they are false or zero.
    return buildMap {
        put("panoramaConfigPatched", diagnostics.panoramaConfigPatched.toString())
        put("panoramaAdjustedSignalCount", diagnostics.panoramaAdjustedSignalCount.toString())
        put("panoramaSeamAdjustmentCount", diagnostics.panoramaSeamAdjustmentCount.toString())
        put(
            "panoramaCameraLikeAdjustmentCount",
            diagnostics.panoramaCameraLikeAdjustmentCount.toString()
        )
        // The tags are comma-joined, for example "panorama_a,panorama_b", and the key is left out
        // when no tags remain.
        if (routeDiagnosticTags.isNotEmpty()) {
            put("panoramaRouteDiagnosticTags", routeDiagnosticTags.joinToString(","))
        }
    }
}
