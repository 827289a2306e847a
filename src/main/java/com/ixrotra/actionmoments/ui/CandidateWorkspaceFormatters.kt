/*
 * Holds formatMs, a Long-to-String function, as one passable value.
 */
package com.ixrotra.actionmoments.ui

data class CandidateWorkspaceFormatters(
    val formatMs: (Long) -> String,
)
