package com.ixrotra.actionmoments.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing scale shared by the ui components: [sm] between items, [md] inside cards.
 */
class Spacing(val sm: Dp = 8.dp, val md: Dp = 12.dp)

/**
 * Every MaterialTheme.spacing read returns this one instance, whatever theme is active.
 */
private val AppSpacing = Spacing()

val MaterialTheme.spacing: Spacing
    get() = AppSpacing
