/*
 * Builds and recognizes a semicolon-separated metadata description for generated clips. The
 * builder writes a versioned prefix followed by sanitized key=value fields. The checker matches
 * that prefix, then compares the package field with the given name.
 */
@file:JvmName("GeneratedClipMetadataKt")

package com.ixrotra.actionmoments.media

/**
 * On read, this marker is matched ignoring case.
 */
private const val GENERATED_CLIP_DESCRIPTION_PREFIX = "ActionMomentsClip;v=1"

fun buildGeneratedClipDescription(
    packageName: String,
    sourceDisplayName: String?,
    startUs: Long,
    endUs: Long
): String {
    val safePackageName = sanitizeGeneratedClipMetadataValue(packageName)
    // A null source name becomes empty here, so the source field is dropped later.
    val safeSourceName = sanitizeGeneratedClipMetadataValue(sourceDisplayName.orEmpty())
    return buildString {
        append(GENERATED_CLIP_DESCRIPTION_PREFIX)
        append(";package=")
        append(safePackageName)
        append(";startUs=")
        // Start is clamped to 0, and end is raised to at least the raw startUs, so startUs=500,
        // endUs=200 writes endUs=500.
        append(startUs.coerceAtLeast(0L))
        append(";endUs=")
        append(endUs.coerceAtLeast(startUs))
        if (safeSourceName.isNotBlank()) {
            append(";source=")
            append(safeSourceName)
        }
    }
}

fun isGeneratedClipDescriptionForPackage(description: String?, packageName: String): Boolean {
    val normalizedDescription = description?.trim().orEmpty()
    if (!normalizedDescription.startsWith(GENERATED_CLIP_DESCRIPTION_PREFIX, ignoreCase = true)) {
        return false
    }
    // Takes the first package= field after splitting on ';' and compares its trimmed value
    // case-sensitively with packageName exactly as passed.
    return normalizedDescription
        .split(';')
        .firstOrNull { it.startsWith("package=", ignoreCase = true) }
        ?.substringAfter('=', "")
        ?.trim()
        .orEmpty() == packageName
}

/**
 * Replaces ';' so a value cannot open a new field, turns line breaks into spaces, trims, then
 * keeps at most 120 characters.
 */
private fun sanitizeGeneratedClipMetadataValue(value: String): String =
    value
        .replace(";", "_")
        .replace("\n", " ")
        .replace("\r", " ")
        .trim()
        .take(120)
