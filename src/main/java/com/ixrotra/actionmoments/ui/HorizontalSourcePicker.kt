/*
 * Lays out two buttons in one row, splits their widths by the two weights in spec, and passes each
 * click straight to its callback. It keeps no state of its own.
 */
package com.ixrotra.actionmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixrotra.actionmoments.R
import com.ixrotra.actionmoments.ui.components.AmButton
import com.ixrotra.actionmoments.ui.components.AmButtonVariant

/**
 * Source picker of the empty video panel: the local video button and the external sources
 * button side by side, sized by [spec]; the external button carries the PRO badge when asked.
 */
@Composable
internal fun HorizontalSourcePicker(
    spec: HorizontalSourcePickerSpec,
    onPickLocalVideo: () -> Unit,
    onPickExternalSource: () -> Unit
) {
    // The weights share the width left after the 8 dp gap; for example, weights 2 and 1 give the
    // local button two thirds of it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AmButton(
            label = stringResource(R.string.source_local_video_horizontal),
            onClick = onPickLocalVideo,
            modifier = Modifier.weight(spec.localWeight),
            variant = AmButtonVariant.Primary
        )
        // The Box takes the external weight and the button fills it, so the badge can be laid over
        // the button's top-end corner.
        Box(modifier = Modifier.weight(spec.externalWeight)) {
            AmButton(
                label = stringResource(R.string.source_external_horizontal),
                onClick = onPickExternalSource,
                fullWidth = true
            )
            if (spec.showExternalProBadge) {
                // Drawn after the button, so it sits on top of it.
                ProBadge(compact = true, modifier = Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
        }
    }
}
