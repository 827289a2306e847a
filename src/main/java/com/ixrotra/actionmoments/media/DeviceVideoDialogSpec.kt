/*
 * Groups the string resource IDs for a device video dialog's title, description and states.
 */
package com.ixrotra.actionmoments.media

data class DeviceVideoDialogSpec(
    val titleResId: Int,
    val descriptionResId: Int,
    val loadingResId: Int,
    val loadFailedResId: Int,
    val emptyResId: Int
)
