/*
 * Declares DEFAULT_AUDIO_BUCKET_MS, a shared default of 500 milliseconds.
 */
package com.ixrotra.actionmoments.processing

internal const val DEFAULT_AUDIO_BUCKET_MS = 500L
