/*
 * Maps an original video name or URL to its LRV counterpart, or returns null when the name does
 * not match the expected pattern.
 */
package com.ixrotra.actionmoments.camera

const val USE_LRV_FOR_INSTA360_REMOTE_STANDARD_ANALYSIS = true

/**
 * Keeps everything up to the last slash and maps only the file name. A URL with no slash gives
 * null.
 */
fun mapInsta360OriginalToLrvUrl(url: String): String? {
    val slash = url.lastIndexOf('/')
    if (slash < 0) return null
    val directory = url.substring(0, slash + 1)
    val name = url.substring(slash + 1)
    val lrvName = mapInsta360OriginalToLrvName(name) ?: return null
    return directory + lrvName
}

/**
 * For example, VID_a_b_10_c.mp4 becomes LRV_a_b_11_c.mp4. The VID_ prefix check is case-sensitive,
 * but the extension's case is kept.
 */
fun mapInsta360OriginalToLrvName(name: String): String? {
    if (!name.startsWith("VID_")) return null
    if (!name.endsWith(".mp4", ignoreCase = true)) return null

    val stem = name.substringBeforeLast('.') // 去掉扩展名的文件名
    val ext = name.substring(stem.length) // .mp4 or .MP4
    val parts = stem.split('_')

    // 形如: VID,<date>,<time>,10,...
    if (parts.size < 5) return null
    if (parts[0] != "VID") return null
    // The fourth segment must be exactly 10, so other names are rejected.
    if (parts[3] != "10") return null

    // 把 VID 前缀替换为 LRV，第 4 段的 10 替换为 11
    val fixed = listOf("LRV") + parts.subList(1, 3) + listOf("11") + parts.subList(4, parts.size)
    return fixed.joinToString("_") + ext
}
