/*
 * Routes Android media readers to the right data-source call by URI scheme. Http and https URIs go
 * through the URL overload with no extra headers, and everything else goes through the Context and
 * URI overload.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.IOException
import java.util.Locale

internal fun Uri.isRemoteMediaUri(): Boolean {
    return when (scheme?.lowercase(Locale.US)) {
        "http", "https" -> true
        else -> false
    }
}

/**
 * Only content URIs count here; http(s), file and scheme-less URIs return false.
 */
internal fun Uri.isResolverBackedLocalMediaUri(): Boolean {
    if (isRemoteMediaUri()) {
        return false
    }
    return scheme?.lowercase(Locale.US) == "content"
}

internal fun MediaMetadataRetriever.setDataSourceCompat(context: Context, uri: Uri) {
    if (uri.isRemoteMediaUri()) {
        setDataSource(uri.toString(), emptyMap())
    } else {
        setDataSource(context, uri)
    }
}

@Throws(IOException::class)
internal fun MediaExtractor.setDataSourceCompat(context: Context, uri: Uri) {
    if (uri.isRemoteMediaUri()) {
        setDataSource(uri.toString(), emptyMap())
    } else {
        setDataSource(context, uri, null)
    }
}
