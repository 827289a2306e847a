/*
 * One listed video's name, download URL, and optional capture time and size.
 */
package com.ixrotra.actionmoments.camera

data class DirectoryVideoEntry(
    val displayName: String,
    val downloadUrl: String,
    val capturedAtLabel: String?,
    val capturedAtEpochMs: Long?,
    val fileSizeBytes: Long?
)
