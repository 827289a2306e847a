/*
 * Bundles a motion strength score with its reason, region and camera likelihood.
 */
package com.ixrotra.actionmoments.processing

data class MotionStrengthResult(
    val strength: Double,
    val reason: SignalReason,
    val region: MotionRegion,
    val cameraLikelihood: Double = 0.0
)
