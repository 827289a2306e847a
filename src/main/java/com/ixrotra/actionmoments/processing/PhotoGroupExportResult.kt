/*
 * Holds how many frames exportPhotoGroup saved without an error.
 */
package com.ixrotra.actionmoments.processing

data class PhotoGroupExportResult(
    val savedCount: Int,
)
