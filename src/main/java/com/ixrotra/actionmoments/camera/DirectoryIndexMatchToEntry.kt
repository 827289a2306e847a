/*
 * Turns one directory-listing regex match into a video entry, or null when the file should not be
 * listed.
 */
package com.ixrotra.actionmoments.camera

import java.net.URL
import java.util.Locale

import kotlin.text.MatchResult

private class DirectoryIndexMatchToEntry(
    private val baseUrl: String,
) : (MatchResult) -> DirectoryVideoEntry?
{
    override fun invoke(match: MatchResult): DirectoryVideoEntry? {
        val href = match.groupValues[1]
        val fileName = href.substringAfterLast('/')
        val normalizedName = fileName.uppercase(Locale.ROOT)
        // The prefix check ignores case, so LRV_ and PROXY_ files never become entries.
        if (normalizedName.startsWith("LRV_") || normalizedName.startsWith("PROXY_")) {
            return null
        }
        // Group 1 is the href, resolved against baseUrl so relative and absolute links both work.
        // Group 2 is the capture time. Group 3's exact byte count is used when numeric; otherwise
        // group 4's displayed size text is parsed.
        return DirectoryVideoEntry(
            displayName = fileName,
            downloadUrl = URL(URL(baseUrl), href).toString(),
            capturedAtLabel = Insta360CameraRemoteService.formatCapturedAt(match.groupValues[2].trim()),
            capturedAtEpochMs = Insta360CameraRemoteService.parseCapturedAtEpochMs(match.groupValues[2].trim()),
            fileSizeBytes = match.groupValues[3].toLongOrNull()
                ?: Insta360CameraRemoteService.parseDisplayedSize(match.groupValues[4].trim()),
        )
    }
}
