/*
 * Describes a motion area by its normalized centroid, its coverage and its overlap with person
 * regions.
 */
package com.ixrotra.actionmoments.processing

data class MotionRegion(
    val centroidX: Double,  // 0.0-1.0
    val centroidY: Double,  // 0.0-1.0
    val coverage: Double,   // 重心覆盖率 (0-1)
    val personAffinity: Double = 0.0,  // 与人体区域的重合度 (0-1)
)
