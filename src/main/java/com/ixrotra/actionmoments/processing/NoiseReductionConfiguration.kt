/*
 * Groups per-band center frequencies in millihertz with desired levels and min/max level bounds.
 */
package com.ixrotra.actionmoments.processing

internal data class NoiseReductionConfiguration(
    val centerFreqsMilliHz: List<Int>,
    val desiredLevels: List<Short>,
    val minLevel: Short,
    val maxLevel: Short
)
