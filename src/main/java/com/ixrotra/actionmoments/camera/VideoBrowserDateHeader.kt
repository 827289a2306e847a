package com.ixrotra.actionmoments.camera

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.ixrotra.actionmoments.ui.TextSecond

/**
 * The date label above one group of the video grid.
 */
@Composable
internal fun VideoBrowserDateHeader(date: String) {
    // The date string is shown as given; no formatting happens here, so callers pass the finished
    // label.
    Text(
        text = date,
        color = TextSecond,
        fontSize = 12.sp
    )
}
