/*
 * Builds ExoPlayer instances whose media reads go through one disk cache shared by every player
 * built here. buildPlayer layers a cache data source over an HTTP-capable upstream source and
 * plugs it into the media source factory. It supplies a renderers factory whose audio sink never
 * offloads, and after building the player it sets the audio attributes and adds an underrun
 * listener. getCache creates the SimpleCache on first use and returns that same instance
 * afterwards.
 */
package com.ixrotra.actionmoments.processing

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.ixrotra.actionmoments.util.FileLog

/**
 * 256 × 1024 × 1024 = 268,435,456 bytes; once the cache grows past this, the least recently used
 * data is evicted.
 */
private const val PLAYBACK_CACHE_MAX_BYTES: Long = 256L * 1024L * 1024L

private const val PLAYBACK_CACHE_DIR = "playback-cache"
private const val PLAYBACK_PLAYER_LOG_TAG = "PlaybackPlayer"

internal object PlaybackCache {
    /**
     * Null until the first getCache call, then holds the one cache that every player's data source
     * shares.
     */
    @Volatile
    private var simpleCache: SimpleCache? = null

    /**
     * diagnosticsLabel appears in each log line, context entry and incident written for this
     * player, so output from several players can be told apart.
     */
    fun buildPlayer(context: Context, diagnosticsLabel: String = "main"): ExoPlayer {
        // DefaultDataSource serves local and content URIs itself; HTTP requests may follow
        // redirects between http and https, and they give up after 5 s trying to connect or 8 s
        // waiting for data.
        val upstreamFactory = DefaultDataSource.Factory(
            context,
            DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(5_000)
                .setReadTimeoutMs(8_000),
        )
        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache read or write failure makes the request
        // continue straight from upstream instead of failing playback.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(getCache(context))
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(cacheDataSourceFactory)
        // Audio offload is disabled so underruns stay observable through the regular audio sink.
        val renderersFactory = object : DefaultRenderersFactory(context) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink {
                FileLog.w(
                    PLAYBACK_PLAYER_LOG_TAG,
                    "buildAudioSink label=$diagnosticsLabel offload=disabled floatOutput=$enableFloatOutput playbackParams=$enableAudioTrackPlaybackParams",
                )
                // The provider reports unsupported for every format, so audio always goes through
                // a regular AudioTrack; the float output and playback params flags are passed
                // through unchanged.
                return DefaultAudioSink.Builder()
                    .setEnableFloatOutput(enableFloatOutput)
                    .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                    .setAudioOffloadSupportProvider { _, _ ->
                        AudioOffloadSupport.DEFAULT_UNSUPPORTED
                    }
                    .build()
            }
        }
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        return ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                // The true argument lets the player request and release audio focus itself.
                setAudioAttributes(audioAttributes, true)
                // Playback pauses when output becomes noisy, for example when headphones are
                // unplugged.
                setHandleAudioBecomingNoisy(true)
                addAnalyticsListener(
                    object : AnalyticsListener {
                        // Each underrun is recorded three ways: as a warning line, as the latest
                        // values under the playback-audio context, and as an incident.
                        // audioSessionId belongs to the built player and is read through the apply
                        // receiver.
                        override fun onAudioUnderrun(
                            eventTime: AnalyticsListener.EventTime,
                            bufferSize: Int,
                            bufferSizeMs: Long,
                            elapsedSinceLastFeedMs: Long,
                        ) {
                            FileLog.w(
                                PLAYBACK_PLAYER_LOG_TAG,
                                "audio underrun label=$diagnosticsLabel bufferSize=$bufferSize bufferSizeMs=$bufferSizeMs elapsedSinceLastFeedMs=$elapsedSinceLastFeedMs audioSessionId=$audioSessionId",
                            )
                            FileLog.updateContext(
                                "playback-audio",
                                mapOf(
                                    "lastUnderrunLabel" to diagnosticsLabel,
                                    "lastUnderrunBufferSize" to bufferSize.toString(),
                                    "lastUnderrunBufferSizeMs" to bufferSizeMs.toString(),
                                    "lastUnderrunElapsedSinceLastFeedMs" to elapsedSinceLastFeedMs.toString(),
                                    "lastUnderrunRealtimeMs" to eventTime.realtimeMs.toString(),
                                ),
                            )
                            FileLog.captureIncident(
                                kind = "player-audio-underrun",
                                extras = mapOf(
                                    "label" to diagnosticsLabel,
                                    "bufferSize" to bufferSize.toString(),
                                    "bufferSizeMs" to bufferSizeMs.toString(),
                                    "elapsedSinceLastFeedMs" to elapsedSinceLastFeedMs.toString(),
                                    "audioSessionId" to audioSessionId.toString(),
                                ),
                            )
                        }
                    },
                )
                FileLog.w(
                    PLAYBACK_PLAYER_LOG_TAG,
                    "buildPlayer label=$diagnosticsLabel usage=${audioAttributes.usage} contentType=${audioAttributes.contentType}",
                )
            }
    }

    @Synchronized
    private fun getCache(context: Context): SimpleCache {
        // The whole method is synchronized, so concurrent first calls still create only one
        // SimpleCache; Media3 allows only one SimpleCache per directory at a time.
        simpleCache?.let { return it }
        return SimpleCache(
            context.cacheDir.resolve(PLAYBACK_CACHE_DIR),
            LeastRecentlyUsedCacheEvictor(PLAYBACK_CACHE_MAX_BYTES),
            StandaloneDatabaseProvider(context),
        ).also { simpleCache = it }
    }
}
