/*
 * Function object that returns a directory entry's download URL unchanged.
 */
package com.ixrotra.actionmoments.camera

private object DirectoryVideoEntryDownloadUrl : (DirectoryVideoEntry) -> String {
    override fun invoke(entry: DirectoryVideoEntry): String {
        return entry.downloadUrl
    }
}
