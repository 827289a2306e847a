package com.ixrotra.actionmoments

/** The labels of the source card for the selected video; all empty when nothing is selected. */
internal data class SelectedSourceVideoInfo(
    val sourceLabel: String,
    val durationLabel: String,
    val dateLabel: String,
    val typeLabel: String,
    val sizeLabel: String,
)
