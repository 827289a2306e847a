/*
 * Formats epoch milliseconds as a yyyy-MM-dd date in the default locale, or "--" if formatting
 * fails.
 */
package com.ixrotra.actionmoments

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun formatVideoCapturedAt(epochMs: Long): String {
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(epochMs))
    }.getOrDefault("--")
}
