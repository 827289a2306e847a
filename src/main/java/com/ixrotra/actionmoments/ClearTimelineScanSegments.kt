/*
 * A no-argument callback that empties only the shared scan segment list.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlin.Pair

// Clears the timeline scan markers.
internal class ClearTimelineScanSegments(
    private val timelineScanSegments: SnapshotStateList<Pair<Float, Float>>
) : () -> Unit {
    override fun invoke() {
        // Clearing the SnapshotStateList notifies its Compose readers.
        timelineScanSegments.clear()
    }
}
