/*
 * No-argument callback that, on each call, reads the analysis depth currently in state and asks
 * the remote camera session to analyze the current video.
 */
package com.ixrotra.actionmoments

import androidx.compose.runtime.MutableState
import com.ixrotra.actionmoments.camera.RemoteCameraSession
import com.ixrotra.actionmoments.ui.AnalysisDepth

internal class AnalyzeVideoAction(
    private val remoteCameraSession: RemoteCameraSession,
    private val analysisDepthState: MutableState<AnalysisDepth>
) : () -> Unit {
    override fun invoke() {
        remoteCameraSession.analyzeCurrentVideo(readAnalysisDepth(analysisDepthState))
    }
}
