// Stand-in for the device's video decoders, which the host (Robolectric) does not have: it lists
// H.264 and H.265 decoders in MediaCodecList (ShadowMediaCodecList) and registers them with
// Robolectric's ShadowMediaCodec as codecs that copy each compressed sample to the output as is.
// ExoPlayer reads the MP4 with media3's own extractors and runs its decode, timing, seek and
// end-of-stream logic through them; no picture is drawn. Install with PassThroughVideoDecoders.install()
// before the player is built (the shadows themselves are Robolectric's defaults).
package com.ixrotra.actionmoments.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer

object PassThroughVideoDecoders {
    private const val BUFFER_BYTES = 2 * 1024 * 1024

    private val decoders = mapOf(
        MediaFormat.MIMETYPE_VIDEO_AVC to listOf(
            CodecProfileLevel.AVCProfileBaseline,
            CodecProfileLevel.AVCProfileMain,
            CodecProfileLevel.AVCProfileHigh,
        ).map { profileLevel(it, CodecProfileLevel.AVCLevel52) },
        MediaFormat.MIMETYPE_VIDEO_HEVC to listOf(
            CodecProfileLevel.HEVCProfileMain,
            CodecProfileLevel.HEVCProfileMain10,
        ).map { profileLevel(it, CodecProfileLevel.HEVCMainTierLevel62) },
    )

    /** Lists and registers the decoders; calling it again replaces the earlier registration. */
    fun install() {
        ShadowMediaCodecList.reset()
        for ((mime, profileLevels) in decoders) {
            val name = "passthrough.${mime.substringAfter('/')}.decoder"
            // The shadow finds a codec's config by the name it is created with: its type or its name.
            for (key in listOf(mime, name)) {
                ShadowMediaCodec.addDecoder(key, ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES, ::copySample))
            }
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(mime, 8192, 4320))
                .setIsEncoder(false)
                .setProfileLevels(profileLevels.toTypedArray())
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                .build()
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder()
                    .setName(name)
                    .setIsEncoder(false)
                    .setIsSoftwareOnly(true)
                    .setCapabilities(capabilities)
                    .build()
            )
        }
    }

    /**
     * The output is the compressed sample itself; a real decoder would return decoded frames.
     */
    private fun copySample(input: ByteBuffer, output: ByteBuffer) {
        output.put(input)
    }

    private fun profileLevel(profile: Int, level: Int) = CodecProfileLevel().apply {
        this.profile = profile
        this.level = level
    }
}
