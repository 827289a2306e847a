/*
 * Builds an AnalysisPlan for one video URI by inspecting it for panorama metadata, reading its
 * duration and choosing a route from the resulting media mode. Both lookups come in as constructor
 * function parameters, and panorama inspection defaults to
 * AnalysisMediaMetadataCache.inspectPanorama. The resolver keeps no state between calls.
 */
package com.ixrotra.actionmoments.processing.analysis

import android.content.Context
import android.net.Uri

import com.ixrotra.actionmoments.PanoramaVideoInfo
import com.ixrotra.actionmoments.processing.AnalysisMediaMetadataCache
import com.ixrotra.actionmoments.processing.ClipRecallEngine
import com.ixrotra.actionmoments.processing.PreferenceTemplateEngine
import com.ixrotra.actionmoments.processing.ScanSpeedProfile
import com.ixrotra.actionmoments.processing.isRemoteMediaUri

class AnalysisPlanResolver(
    private val context: Context,
    private val readDurationMs: (Uri) -> Long,
    private val inspectPanorama: (Context, Uri) -> PanoramaVideoInfo? = {
        ctx, uri -> AnalysisMediaMetadataCache.inspectPanorama(ctx, uri)
    }
) {
    // Only mediaProfile and route are derived here; every other argument is copied into the plan
    // as given.
    fun resolve(
        uri: Uri,
        speedProfile: ScanSpeedProfile,
        executionMode: AnalysisExecutionMode,
        template: PreferenceTemplateEngine.Template,
        samplingMode: ClipRecallEngine.AdaptiveSamplingMode
    ): AnalysisPlan {
        // A null result falls back to FLAT_VIDEO, as does a result with isPanorama false, and the
        // raw result is stored in the profile in both cases.
        val panorama = inspectPanorama(context, uri)
        val mediaMode = if (panorama?.isPanorama == true) {
            AnalysisMediaMode.PANORAMA_EQUIRECTANGULAR
        } else {
            AnalysisMediaMode.FLAT_VIDEO
        }
        val mediaProfile = AnalysisMediaProfile(
            mediaMode = mediaMode,
            durationMs = readDurationMs(uri),
            isRemote = uri.isRemoteMediaUri(),
            panoramaInfo = panorama
        )
        // Media mode maps one-to-one to a route, and because this when is exhaustive, adding a
        // media mode will not compile until it is given a route here.
        val route = when (mediaMode) {
            AnalysisMediaMode.FLAT_VIDEO -> AnalysisRoute.RECALL_V2_FLAT
            AnalysisMediaMode.PANORAMA_EQUIRECTANGULAR -> AnalysisRoute.RECALL_V2_PANORAMA
        }
        return AnalysisPlan(
            mediaProfile = mediaProfile,
            speedProfile = speedProfile,
            executionMode = executionMode,
            route = route,
            template = template,
            samplingMode = samplingMode
        )
    }
}
