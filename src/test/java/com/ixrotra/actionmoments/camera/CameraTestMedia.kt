/*
 * Helpers shared by the camera tests: one encodes a tiny real MP4 with jcodec and sets its
 * modified time, the other makes Robolectric's Wi-Fi manager report a given SSID.
 */
package com.ixrotra.actionmoments.camera

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import java.io.File
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** Writes a small H.264 MP4 of changing grey frames into [folder]. */
internal fun writeTestVideo(folder: File, name: String, frames: Int, modifiedAtMs: Long): File {
    val file = File(folder, name)
    val encoder = SequenceEncoder.createSequenceEncoder(file, 10)
    repeat(frames) { index ->
        val picture = Picture.create(64, 48, ColorSpace.RGB)
        // Each frame's first plane gets index × 20 − 128, so every frame differs; from index 13
        // the value passes 127 and wraps in toByte.
        picture.getPlaneData(0).fill((index * 20 - 128).toByte())
        encoder.encodeNativeFrame(picture)
    }
    encoder.finish()
    file.setLastModified(modifiedAtMs)
    return file
}

/** Makes the phone's current Wi-Fi the network [ssid]. */
internal fun connectToWifi(context: Context, ssid: String) {
    val info: WifiInfo = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID(ssid)
    shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
}
