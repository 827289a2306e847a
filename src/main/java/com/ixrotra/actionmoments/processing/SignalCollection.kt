/*
 * Groups signal points with quality samples; the timestamp lists, latest primary time and sampling
 * intervals are optional, defaulting to empty, null or zero.
 */
package com.ixrotra.actionmoments.processing

internal data class SignalCollection(
    val signals: List<SignalPoint>,
    val qualitySamples: List<ClipQualityFilter.SamplePoint>,
    val primarySampleTimes: List<Long> = emptyList(),
    val secondarySampleTimes: List<Long> = emptyList(),
    val latestPrimarySampleTimeMs: Long? = null,
    val primarySamplingMs: Long = 0L,
    val secondarySamplingMs: Long = 0L,
)
