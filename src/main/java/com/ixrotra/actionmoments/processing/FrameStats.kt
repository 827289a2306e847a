package com.ixrotra.actionmoments.processing

/** Per-frame luma, texture and centroid statistics with sampled grid values. */
data class FrameStats(
    val meanLuma: Double,
    val textureVar: Double,
    val centroidX: Double = 0.5,
    val centroidY: Double = 0.5,
    val gridWidth: Int = 0,
    val gridHeight: Int = 0,
    val sampledLumas: FloatArray = FloatArray(0),
    val sampledPersonLikelihood: FloatArray = FloatArray(0),
)
