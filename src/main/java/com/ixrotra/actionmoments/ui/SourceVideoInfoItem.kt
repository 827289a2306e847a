package com.ixrotra.actionmoments.ui

/**
 * One line of the source video card: a label such as duration or size and its value.
 */
data class SourceVideoInfoItem(
    val label: String,
    val value: String
)
