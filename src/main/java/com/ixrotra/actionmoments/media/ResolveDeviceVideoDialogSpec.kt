/*
 * Maps each DeviceVideoSource to its dialog string resources. The when covers the enum
 * exhaustively, so adding a source forces a new branch here.
 */
@file:JvmName("DeviceVideoDialogSpecKt")

package com.ixrotra.actionmoments.media

import com.ixrotra.actionmoments.R

fun resolveDeviceVideoDialogSpec(source: DeviceVideoSource): DeviceVideoDialogSpec = when (source) {
    // The local source uses the phone_video strings for every state.
    DeviceVideoSource.LOCAL -> DeviceVideoDialogSpec(
        titleResId = R.string.phone_video_dialog_title,
        descriptionResId = R.string.phone_video_dialog_description,
        loadingResId = R.string.phone_video_loading,
        loadFailedResId = R.string.phone_video_load_failed,
        emptyResId = R.string.phone_video_empty_local
    )

    // The USB source uses the usb_video strings, except that its empty message comes from
    // phone_video_empty_usb.
    DeviceVideoSource.USB -> DeviceVideoDialogSpec(
        titleResId = R.string.usb_video_dialog_title,
        descriptionResId = R.string.usb_video_dialog_description,
        loadingResId = R.string.usb_video_loading,
        loadFailedResId = R.string.usb_video_load_failed,
        emptyResId = R.string.phone_video_empty_usb
    )
}
