// Stand-in for the device's media framework: a Robolectric shadow of MediaMetadataRetriever that
// reads a real MP4 with jcodec (duration, size and rotation from the demuxer; frames decoded by
// jcodec's H.264 decoder and handed back as Bitmaps). Install with @Config(shadows = [...]).
package com.ixrotra.actionmoments.stubs

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.jcodec.api.FrameGrab
import org.jcodec.common.DemuxerTrackMeta
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.scale.ColorUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor
import kotlin.math.abs
import kotlin.math.roundToInt

@Implements(MediaMetadataRetriever::class)
class ShadowJcodecMediaMetadataRetriever {
    private var source: Mp4SourceFile? = null
    private var meta: DemuxerTrackMeta? = null
    private var grab: FrameGrab? = null

    @Implementation
    protected fun setDataSource(path: String) = open(Mp4SourceFile.fromPath(path))

    @Implementation
    protected fun setDataSource(uri: String, headers: Map<String, String>?) = open(Mp4SourceFile.fromPath(uri))

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri) = open(Mp4SourceFile.fromUri(context, uri))

    /**
     * offset and length are ignored and the file is read from its first byte, unlike the platform,
     * which reads only that range.
     */
    @Implementation
    protected fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) = open(Mp4SourceFile.fromDescriptor(fd))

    private fun open(file: Mp4SourceFile) {
        release()
        source = file
        try {
            val demuxer = MP4Demuxer.createMP4Demuxer(file.channel())
            meta = demuxer.videoTrack?.meta
            grab = FrameGrab.createFrameGrab(file.channel())
        } catch (e: Exception) {
            throw IllegalArgumentException("Not a readable MP4", e)
        }
    }

    @Implementation
    protected fun extractMetadata(keyCode: Int): String? {
        val meta = meta ?: return null
        val size = meta.videoCodecMeta?.size
        return when (keyCode) {
            MediaMetadataRetriever.METADATA_KEY_DURATION -> (meta.totalDuration * 1000).roundToInt().toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> size?.width?.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> size?.height?.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> when (meta.orientation) {
                DemuxerTrackMeta.Orientation.D_90 -> "90"
                DemuxerTrackMeta.Orientation.D_180 -> "180"
                DemuxerTrackMeta.Orientation.D_270 -> "270"
                else -> "0"
            }
            // Answered only when a video track exists; METADATA_KEY_HAS_AUDIO and other keys give
            // null here even where the platform returns a value.
            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO -> "yes"
            // Always video/mp4, even for .mov or .3gp files, where the platform reports the
            // container's own type.
            MediaMetadataRetriever.METADATA_KEY_MIMETYPE -> "video/mp4"
            else -> null
        }
    }

    @Implementation
    protected fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? =
        decodeFrame(timeUs, option)?.let { toBitmap(it, it.croppedWidth, it.croppedHeight) }

    @Implementation
    protected fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? {
        val picture = decodeFrame(timeUs, option) ?: return null
        // Like the platform, the frame keeps its aspect ratio and fits inside dstWidth x dstHeight.
        val scale = minOf(dstWidth.toDouble() / picture.croppedWidth, dstHeight.toDouble() / picture.croppedHeight)
        val width = (picture.croppedWidth * scale).roundToInt().coerceAtLeast(1)
        val height = (picture.croppedHeight * scale).roundToInt().coerceAtLeast(1)
        return toBitmap(picture, width, height)
    }

    @Implementation
    protected fun release() {
        source?.close()
        source = null
        meta = null
        grab = null
    }

    private fun decodeFrame(timeUs: Long, option: Int): Picture? {
        val meta = meta ?: return null
        val grab = grab ?: return null
        val totalFrames = meta.totalFrames.coerceAtLeast(1)
        val fps = totalFrames / meta.totalDuration.coerceAtLeast(1e-3)
        // The frame is picked by index from the average frame rate, not by presentation time as on
        // the platform, so variable-rate video can give another frame.
        val wanted = (timeUs / 1_000_000.0 * fps).roundToInt().coerceIn(0, totalFrames - 1)
        val syncFrames = meta.seekFrames?.takeIf { it.isNotEmpty() }?.sorted() ?: listOf(0)
        val frame = when (option) {
            MediaMetadataRetriever.OPTION_PREVIOUS_SYNC -> syncFrames.lastOrNull { it <= wanted } ?: syncFrames.first()
            MediaMetadataRetriever.OPTION_NEXT_SYNC -> syncFrames.firstOrNull { it >= wanted } ?: syncFrames.last()
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC -> syncFrames.minByOrNull { abs(it - wanted) }!!
            else -> wanted
        }
        return runCatching { grab.seekToFramePrecise(frame).nativeFrame }.getOrNull()
    }

    private fun toBitmap(picture: Picture, width: Int, height: Int): Bitmap {
        val rgb = Picture.create(picture.width, picture.height, ColorSpace.RGB)
        ColorUtil.getTransform(picture.color, ColorSpace.RGB).transform(picture, rgb)
        val data = rgb.getPlaneData(0)
        val stride = rgb.width * 3
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val sy = y * picture.croppedHeight / height
            for (x in 0 until width) {
                val i = sy * stride + (x * picture.croppedWidth / width) * 3
                val r = data[i] + 128
                val g = data[i + 1] + 128
                val b = data[i + 2] + 128
                pixels[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
    }
}
