/*
 * Pairs a signal collection with an optional continuation checkpoint, null by default.
 */
package com.ixrotra.actionmoments.processing

internal data class SignalCollectionResult(
    val collection: SignalCollection,
    val continuationCheckpoint: RecallContinuationCheckpoint? = null,
)
