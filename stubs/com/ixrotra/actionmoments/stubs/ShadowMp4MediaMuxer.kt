// Stand-in for the device's media framework: a Robolectric shadow of MediaMuxer that writes a real
// MP4 through media3-muxer's Mp4Muxer (tracks from the MediaFormats the caller adds, samples as
// given, the orientation hint as the video's rotation). Install with @Config(shadows = [...]).
package com.ixrotra.actionmoments.stubs

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import androidx.media3.common.Format
import androidx.media3.container.Mp4OrientationData
import androidx.media3.muxer.AnnexBToAvccConverter
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer

@Implements(MediaMuxer::class)
class ShadowMp4MediaMuxer {
    private var output: FileOutputStream? = null
    private var muxer: Mp4Muxer? = null
    private val formats = mutableListOf<Format>()
    private val trackIds = mutableListOf<Int>()
    private var orientation = 0

    @Implementation
    protected fun __constructor__(path: String, format: Int) {
        output = FileOutputStream(path)
    }

    // The caller may close its descriptor right after this, as the platform muxer keeps its own
    // duplicate: the same file is opened again through /proc.
    @Implementation
    protected fun __constructor__(fd: FileDescriptor, format: Int) {
        val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
        output = FileOutputStream(File("/proc/self/fd/$number").canonicalFile)
    }

    @Implementation
    protected fun setOrientationHint(degrees: Int) {
        orientation = degrees
    }

    @Implementation
    protected fun addTrack(format: MediaFormat): Int {
        formats += format.toMedia3Format()
        return formats.size - 1
    }

    @Implementation
    protected fun start() {
        val built = Mp4Muxer.Builder(output!!).setAnnexBToAvccConverter(LengthPrefixedOrAnnexB).build()
        if (orientation != 0) built.addMetadataEntry(Mp4OrientationData(orientation))
        formats.forEach { trackIds += built.addTrack(it) }
        muxer = built
    }

    @Implementation
    protected fun writeSampleData(trackIndex: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        val sample = byteBuf.duplicate()
        sample.limit(bufferInfo.offset + bufferInfo.size).position(bufferInfo.offset)
        val copy = ByteBuffer.allocate(bufferInfo.size).put(sample).apply { flip() }
        muxer!!.writeSampleData(trackIds[trackIndex], copy, BufferInfo(bufferInfo.presentationTimeUs, bufferInfo.size, bufferInfo.flags))
    }

    @Implementation
    protected fun stop() {
        muxer?.close()
        muxer = null
    }

    @Implementation
    protected fun release() {
        runCatching { muxer?.close() }
        muxer = null
        runCatching { output?.close() }
        output = null
    }

    private fun MediaFormat.toMedia3Format(): Format {
        val mime = getString(MediaFormat.KEY_MIME)!!
        val csd = generateSequence(0) { it + 1 }.map { "csd-$it" }.takeWhile { containsKey(it) }
            .map { key -> getByteBuffer(key)!!.duplicate().let { ByteArray(it.remaining()).also(it::get) } }
            .toList()
        val builder = Format.Builder().setSampleMimeType(mime).setInitializationData(csd)
        return if (mime.startsWith("video/")) {
            builder.setWidth(getInteger(MediaFormat.KEY_WIDTH)).setHeight(getInteger(MediaFormat.KEY_HEIGHT)).build()
        } else {
            builder.setSampleRate(getInteger(MediaFormat.KEY_SAMPLE_RATE))
                .setChannelCount(getInteger(MediaFormat.KEY_CHANNEL_COUNT)).build()
        }
    }

    /** Like the platform muxer, takes H.264 samples with 4-byte start codes or length-prefixed. */
    private object LengthPrefixedOrAnnexB : AnnexBToAvccConverter {
        override fun process(input: ByteBuffer): ByteBuffer {
            val p = input.position()
            val annexB = input.remaining() >= 4 && input.getInt(p) == 1
            return if (annexB) AnnexBToAvccConverter.DEFAULT.process(input) else input
        }
    }
}
