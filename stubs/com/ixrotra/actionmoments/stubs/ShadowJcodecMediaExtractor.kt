// Stand-in for the device's media framework: a Robolectric shadow of MediaExtractor that reads the
// tracks, formats and samples of a real MP4 through jcodec's MP4 demuxer. Install with
// @Config(shadows = [...]).
package com.ixrotra.actionmoments.stubs

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import org.jcodec.common.Codec
import org.jcodec.common.model.Packet
import org.jcodec.containers.mp4.MP4TrackType
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor
import java.nio.ByteBuffer

@Implements(MediaExtractor::class)
class ShadowJcodecMediaExtractor {
    private var source: Mp4SourceFile? = null
    private var tracks: List<AbstractMP4DemuxerTrack> = emptyList()
    private val current = sortedMapOf<Int, Packet?>()

    @Implementation
    protected fun setDataSource(path: String) = open(Mp4SourceFile.fromPath(path))

    @Implementation
    protected fun setDataSource(path: String, headers: Map<String, String>?) = open(Mp4SourceFile.fromPath(path))

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) =
        open(Mp4SourceFile.fromUri(context, uri))

    /**
     * offset and length are ignored and the file is read from its first byte, while the platform
     * reads only length bytes starting at offset.
     */
    @Implementation
    protected fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) = open(Mp4SourceFile.fromDescriptor(fd))

    private fun open(file: Mp4SourceFile) {
        release()
        source = file
        tracks = MP4Demuxer.createMP4Demuxer(file.channel()).tracks
            .filter { it.type == MP4TrackType.VIDEO || it.type == MP4TrackType.SOUND }
    }

    @Implementation
    protected fun getTrackCount(): Int = tracks.size

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat {
        val meta = tracks[index].meta
        val format = MediaFormat()
        format.setLong(MediaFormat.KEY_DURATION, (meta.totalDuration * 1_000_000).toLong())
        val video = meta.videoCodecMeta
        val audio = meta.audioCodecMeta
        if (tracks[index].type == MP4TrackType.VIDEO) {
            // Any video codec other than H.264 is reported as video/mp4v-es, so an H.265 track
            // gets that type here, where the platform gives video/hevc.
            format.setString(MediaFormat.KEY_MIME, if (meta.codec == Codec.H264) "video/avc" else "video/mp4v-es")
            video?.size?.let {
                format.setInteger(MediaFormat.KEY_WIDTH, it.width)
                format.setInteger(MediaFormat.KEY_HEIGHT, it.height)
            }
            if (meta.totalDuration > 0) format.setInteger(MediaFormat.KEY_FRAME_RATE, (meta.totalFrames / meta.totalDuration).toInt())
            // The codec private data holds SPS and PPS with start codes; like the platform, the
            // first NAL unit goes to csd-0 and the rest to csd-1.
            meta.codecPrivate?.let { splitCsd(it) }?.forEachIndexed { i, csd -> format.setByteBuffer("csd-$i", csd) }
        } else {
            // Any audio codec other than AAC is reported as audio/raw, where the platform names
            // the track's codec.
            format.setString(MediaFormat.KEY_MIME, if (meta.codec == Codec.AAC) "audio/mp4a-latm" else "audio/raw")
            audio?.let {
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, it.sampleRate)
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, it.channelCount)
            }
            meta.codecPrivate?.let { format.setByteBuffer("csd-0", it.duplicate()) }
        }
        return format
    }

    @Implementation
    protected fun selectTrack(index: Int) {
        if (index !in current) current[index] = tracks[index].nextFrame()
    }

    @Implementation
    protected fun unselectTrack(index: Int) {
        current.remove(index)
    }

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        for (index in current.keys.toList()) {
            val track = tracks[index]
            track.seek(timeUs / 1_000_000.0)
            val syncFrames = track.meta.seekFrames?.takeIf { it.isNotEmpty() }
            if (track.type == MP4TrackType.VIDEO && syncFrames != null) {
                val frame = track.curFrame.toInt()
                val sync = when (mode) {
                    MediaExtractor.SEEK_TO_NEXT_SYNC -> syncFrames.filter { it >= frame }.minOrNull() ?: syncFrames.max()
                    MediaExtractor.SEEK_TO_CLOSEST_SYNC -> syncFrames.minByOrNull { kotlin.math.abs(it - frame) }!!
                    else -> syncFrames.filter { it <= frame }.maxOrNull() ?: syncFrames.min()
                }
                track.gotoFrame(sync.toLong())
            }
            current[index] = track.nextFrame()
        }
    }

    @Implementation
    protected fun advance(): Boolean {
        val index = getSampleTrackIndex().takeIf { it >= 0 } ?: return false
        current[index] = tracks[index].nextFrame()
        return getSampleTrackIndex() >= 0
    }

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val packet = nextPacket() ?: return -1
        val data = packet.data.duplicate()
        val size = data.remaining()
        buffer.clear()
        buffer.position(offset)
        buffer.put(data)
        buffer.limit(offset + size)
        buffer.position(offset)
        return size
    }

    @Implementation
    protected fun getSampleTrackIndex(): Int =
        current.entries.filter { it.value != null }.minByOrNull { timeUs(it.value!!) }?.key ?: -1

    @Implementation
    protected fun getSampleTime(): Long = nextPacket()?.let { timeUs(it) } ?: -1L

    @Implementation
    protected fun getSampleFlags(): Int {
        val packet = nextPacket() ?: return 0
        val video = tracks[getSampleTrackIndex()].type == MP4TrackType.VIDEO
        return if (!video || packet.isKeyFrame) MediaExtractor.SAMPLE_FLAG_SYNC else 0
    }

    @Implementation
    protected fun release() {
        source?.close()
        source = null
        tracks = emptyList()
        current.clear()
    }

    private fun nextPacket(): Packet? = getSampleTrackIndex().takeIf { it >= 0 }?.let { current[it] }

    private fun timeUs(packet: Packet): Long = packet.pts * 1_000_000L / packet.timescale.coerceAtLeast(1)

    private fun splitCsd(codecPrivate: ByteBuffer): List<ByteBuffer> {
        val bytes = ByteArray(codecPrivate.remaining()).also { codecPrivate.duplicate().get(it) }
        val starts = (0..bytes.size - 4).filter {
            bytes[it] == 0.toByte() && bytes[it + 1] == 0.toByte() && bytes[it + 2] == 0.toByte() && bytes[it + 3] == 1.toByte()
        }
        if (starts.size < 2) return listOf(ByteBuffer.wrap(bytes))
        return listOf(ByteBuffer.wrap(bytes.copyOfRange(0, starts[1])), ByteBuffer.wrap(bytes.copyOfRange(starts[1], bytes.size)))
    }
}
