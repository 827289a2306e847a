/*
 * Fills a video item's missing duration or thumbnail from its remote metadata.
 */
package com.ixrotra.actionmoments.camera

suspend fun enrichVideoMetadataItem(
    item: CameraVideoItem,
    service: Insta360CameraRemoteService,
): CameraVideoItem {
    // With both values present, no remote read is made.
    if (item.durationMs != null && item.thumbnailBitmap != null) return item

    val metadata = service.readRemoteMetadata(item.downloadUrl)
    // Remote values win, and existing values stay where the metadata returns null.
    return item.copy(
        durationMs = metadata.durationMs ?: item.durationMs,
        thumbnailBitmap = metadata.thumbnailBitmap ?: item.thumbnailBitmap,
    )
}
