/*
 * Maps an original video's name or URL to its low-resolution companion name. The URL form rewrites
 * only the part after the last slash, and both return null unless the file is a GH-prefixed MP4.
 */
package com.ixrotra.actionmoments.camera

internal fun mapGoProOriginalToLrvUrl(url: String): String? {
    val lastSlashIndex = url.lastIndexOf('/')
    if (lastSlashIndex < 0) {
        return null
    }

    val directoryPrefix = url.substring(0, lastSlashIndex + 1)
    val fileName = url.substring(lastSlashIndex + 1)
    val mappedFileName = mapGoProOriginalToLrvName(fileName) ?: return null
    return directoryPrefix + mappedFileName
}

internal fun mapGoProOriginalToLrvName(name: String): String? {
    val lastDotIndex = name.lastIndexOf('.')
    if (lastDotIndex <= 2) {
        return null
    }

    val baseName = name.substring(0, lastDotIndex)
    val extension = name.substring(lastDotIndex + 1)
    if (!extension.equals("MP4", ignoreCase = true) || !baseName.startsWith("GH")) {
        return null
    }

    val mappedBaseName = "GL" + baseName.substring(2)
    // For example, GH010123.MP4 becomes GL010123.LRV, and the first letter of the extension picks
    // LRV or lrv.
    return "${mappedBaseName}.${extension.first().let { if (it.isUpperCase()) "LRV" else "lrv" }}"
}
