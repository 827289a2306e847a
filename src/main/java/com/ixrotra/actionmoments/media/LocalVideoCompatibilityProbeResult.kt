/*
 * Holds one probe outcome, and unless shouldFilterOut is given, it is the opposite of isSupported.
 */
package com.ixrotra.actionmoments.media

data class LocalVideoCompatibilityProbeResult(
    val isSupported: Boolean,
    val shouldFilterOut: Boolean = !isSupported,
    val failureReason: String? = null,
    val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val containerMime: String? = null,
    val videoMime: String? = null,
    val decoderName: String? = null
)
