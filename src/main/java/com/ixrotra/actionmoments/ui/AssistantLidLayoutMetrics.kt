/*
 * File-private sizing for assistant lid buttons: height, spacing and a line limit for
 * descriptions.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.ui.unit.Dp

private data class AssistantLidLayoutMetrics(
    val buttonHeight: Dp,
    val verticalSpacing: Dp,
    val descriptionMaxLines: Int
)
