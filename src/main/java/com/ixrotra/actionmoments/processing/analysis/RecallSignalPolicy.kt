/*
 * Defines the hooks a recall route uses to reshape motion results, signal points and clip
 * profiles, override a candidate's primary reason, and report adjustment diagnostics. Each hook by
 * default returns its input unchanged, or reports zero and no tags, so an implementation overrides
 * only what its media mode needs.
 */
package com.ixrotra.actionmoments.processing.analysis

import com.ixrotra.actionmoments.model.ClipSignalProfile
import com.ixrotra.actionmoments.processing.MotionStrengthResult
import com.ixrotra.actionmoments.processing.RawCandidate
import com.ixrotra.actionmoments.processing.SignalPoint

interface RecallSignalPolicy {
    val route: AnalysisRoute
    val mediaMode: AnalysisMediaMode

    fun adjustMotionStrength(result: MotionStrengthResult): MotionStrengthResult = result

    fun adjustSignal(signal: SignalPoint): SignalPoint = signal

    fun adjustProfile(profile: ClipSignalProfile): ClipSignalProfile = profile

    fun overridePrimaryReason(
        candidate: RawCandidate,
        profile: ClipSignalProfile,
        fallbackReason: String,
    ): String = fallbackReason

    fun diagnosticsAdjustedSignalCount(): Int = 0

    fun diagnosticsSeamAdjustmentCount(): Int = 0

    fun diagnosticsCameraLikeAdjustmentCount(): Int = 0

    fun diagnosticsTags(): List<String> = emptyList()
}
