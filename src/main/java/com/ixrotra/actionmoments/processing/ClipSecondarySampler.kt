/*
 * Turns first-pass quality samples into dense and sparse sampling windows, then samples frames
 * inside them a second time to add motion signals and quality samples. buildSamplingWindows
 * smooths motion strength, marks each sample dense or sparse with an enter/exit threshold pair,
 * cuts the timeline at state changes and hands the result to mergeAndNormalizeWindows. That step
 * clips, merges and absorbs short windows, then stretches the result to span zero to the duration.
 * appendSecondarySignals walks the windows through the shared MediaMetadataRetriever and writes
 * into the caller's signal and sample lists; estimateSecondarySampleSteps sizes progress, and
 * buildDensityBins gives a normalized motion histogram.
 */
package com.ixrotra.actionmoments.processing

import android.media.MediaMetadataRetriever
import android.util.Log
import kotlin.math.max
import kotlin.math.min

/**
 * Mutates signals and qualitySamples in place and returns only the times it added, sorted
 * ascending. Times already present in qualitySamples are still read for motion but are not added
 * again.
 */
internal fun ClipRecallEngine.appendSecondarySignals(
    durationMs: Long,
    retriever: MediaMetadataRetriever,
    samplingWindows: List<SamplingWindow>,
    signals: MutableList<SignalPoint>,
    qualitySamples: MutableList<ClipQualityFilter.SamplePoint>,
    sampleFrameSizePx: Int,
    onProgress: ((Int, Boolean) -> Unit)? = null
): List<Long> {
    // When disabled or given no windows, it returns at once and onProgress is never called, not
    // even with the final flag.
    if (!config.secondarySamplingEnabled || samplingWindows.isEmpty()) return emptyList()

    // Seeded with the first-pass times so a secondary time that lands on an existing sample is not
    // duplicated.
    val sampledTimes = mutableSetOf<Long>()
    qualitySamples.forEach { sampledTimes += it.timeMs }
    // Its size is the global count of added samples, checked against the cap before each window
    // and each frame.
    val secondaryTimes = linkedSetOf<Long>()
    var progressStep = 0

    val primaryHasSignals = signals.isNotEmpty()
    // Example: signalThreshold 0.4 with a scale of 0.8 gives a threshold of 0.32; the result is
    // then clamped to 0..1.
    val secondaryThresholdScale = if (primaryHasSignals) {
        config.secondarySignalThresholdScale
    } else {
        // 主信号为空时，改用单独的阈值缩放（限制在 0.5..1.1）。
        config.secondaryNoPrimaryThresholdScale.coerceIn(0.50, 1.10)
    }
    val threshold = (config.signalThreshold * secondaryThresholdScale).coerceIn(0.0, 1.0)
    // With no primary signals and a no-primary limit of 30 plus a global limit of 20, the cap is
    // min(30, 20) = 20; a limit of zero or less means no limit, shown as Int.MAX_VALUE.
    val secondaryNoPrimaryCap = if (!primaryHasSignals && config.secondaryNoPrimaryMaxAddedSamples > 0) {
        val capped = config.secondaryNoPrimaryMaxAddedSamples.coerceAtLeast(1)
        if (config.secondaryGlobalMaxAddedSamples > 0) {
            min(capped, config.secondaryGlobalMaxAddedSamples)
        } else {
            capped
        }
    } else if (config.secondaryGlobalMaxAddedSamples > 0) {
        config.secondaryGlobalMaxAddedSamples
    } else {
        Int.MAX_VALUE
    }

    Log.d("SamplingAnalysis", "[appendSecondarySignals] 初始化: " +
        "采样窗口数=${samplingWindows.size}, 阈值=${String.format("%.3f", threshold)}, " +
        "主信号数=${signals.size}, 全局采样上限=${if (secondaryNoPrimaryCap == Int.MAX_VALUE) "off" else secondaryNoPrimaryCap}, " +
        "dense采样步长=${config.secondaryDenseSampleStepMs}ms, sparse采样步长=${config.secondarySparseSampleStepMs}ms")
    if (!primaryHasSignals) {
        Log.d("SamplingAnalysis", "[appendSecondarySignals] 主采样无信号，已启用降阈值二级补偿采样")
    }
    Log.d("SamplingAnalysis", "[appendSecondarySignals] 窗口列表:")

    val windowStats = linkedMapOf<String, Int>()
    // This pass only logs expected counts using base steps, so it ignores adaptive steps and
    // per-window caps and can overstate the real number.
    samplingWindows.forEachIndexed { windowIndex, window ->
        val windowStart = window.startMs.coerceAtLeast(0L)
        val windowEnd = window.endMs.coerceAtMost(durationMs)
        val sampleStep = if (window.dense) {
            config.secondaryDenseSampleStepMs
        } else {
            config.secondarySparseSampleStepMs
        }.coerceAtLeast(1L)
        // Endpoints are inclusive: a window of 0..1000 ms with a 250 ms step expects 1000 / 250 +
        // 1 = 5 samples.
        val expectedSampleCount = ((windowEnd - windowStart) / sampleStep).toInt() + 1
        val windowWidthMs = windowEnd - windowStart
        val windowCoverage = windowWidthMs.toDouble() / durationMs * 100
        val windowType = if (window.dense) "DENSE" else "SPARSE"
        Log.d("SamplingAnalysis", "[appendSecondarySignals] 窗口[$windowIndex]: " +
            "范围=$windowStart-$windowEnd ms, 宽度=${windowWidthMs} ms (${"%.1f".format(windowCoverage)}%), " +
            "类型=$windowType, 采样步长=${sampleStep} ms, 预期采样数=${expectedSampleCount}")
        windowStats[windowType] = (windowStats[windowType] ?: 0) + expectedSampleCount
    }
    Log.d("SamplingAnalysis", "[appendSecondarySignals] 预期采样统计: " +
        "DENSE=${windowStats["DENSE"] ?: 0}, SPARSE=${windowStats["SPARSE"] ?: 0}")

    // return@forEachIndexed only skips this window, but every later window hits the same check and
    // is skipped too.
    samplingWindows.forEachIndexed { windowIndex, window ->
        if (secondaryTimes.size >= secondaryNoPrimaryCap) {
            Log.d(
                "SamplingAnalysis",
                "[appendSecondarySignals] 达到全局二采上限，提前停止: " +
                    "added=${secondaryTimes.size}, cap=$secondaryNoPrimaryCap"
            )
            return@forEachIndexed
        }

        val windowStart = window.startMs.coerceAtLeast(0L)
        val windowEnd = window.endMs.coerceAtMost(durationMs)
        val windowWidth = windowEnd - windowStart
        val baseStep = if (window.dense) {
            config.secondaryDenseSampleStepMs
        } else {
            config.secondarySparseSampleStepMs
        }.coerceAtLeast(1L)
        // 宽 SPARSE 窗口按宽度放大步长，并受每窗口采样上限约束
        val sampleStep = if (!window.dense && config.largeSparseAdaptiveEnabled &&
            windowWidth > config.largeSparseAdaptiveWindowThresholdMs
        ) {
            // Wide sparse windows get a step from width divided by the divisor, clamped to the min
            // and max steps. Example: width 60000 with divisor 20 gives 3000 ms before clamping.
            val targetDivisor = config.largeSparseAdaptiveTargetDivisor.coerceAtLeast(1L)
            var adaptiveStep = (windowWidth / targetDivisor)
                .coerceAtLeast(config.largeSparseAdaptiveMinStepMs)
                .coerceAtMost(config.largeSparseAdaptiveMaxStepMs)
            if (config.largeSparseAdaptiveMaxSamplesPerWindow > 0) {
                val maxSamples = config.largeSparseAdaptiveMaxSamplesPerWindow.coerceAtLeast(1)
                // Ceiling division gives the smallest step that keeps the window near maxSamples.
                // With width 60000 and 10 samples it gives 6000, which overrides the 3000 above.
                val minStepByMaxSamples =
                    ((windowWidth + maxSamples - 1L) / maxSamples).coerceAtLeast(1L)
                adaptiveStep = max(adaptiveStep, minStepByMaxSamples)
            }
            Log.d(
                "SamplingAnalysis",
                "[appendSecondarySignals] ⚠️ 检测到大SPARSE窗口[$windowIndex]: " +
                    "范围=$windowStart-$windowEnd ms, 宽度=$windowWidth ms, " +
                    "基础步长=$baseStep ms → 自适应步长=$adaptiveStep ms"
            )
            adaptiveStep
        } else {
            baseStep
        }
        val windowType = if (window.dense) "DENSE" else "SPARSE"
        val sampledInWindow = mutableListOf<Long>()
        val adaptiveNote = if (sampleStep != baseStep) " [自适应调整]" else ""
        // Sparse windows use the large-sparse per-window limit even when the adaptive step was not
        // applied; zero or less means no limit.
        val maxSamplesPerWindow = if (window.dense && config.secondaryDenseMaxSamplesPerWindow > 0) {
            config.secondaryDenseMaxSamplesPerWindow.coerceAtLeast(1)
        } else if (!window.dense && config.largeSparseAdaptiveMaxSamplesPerWindow > 0) {
            config.largeSparseAdaptiveMaxSamplesPerWindow.coerceAtLeast(1)
        } else {
            Int.MAX_VALUE
        }

        // Motion is only compared between consecutive readable frames of the same window, so the
        // first readable frame in each window gets strength 0.
        var previousStats: FrameStats? = null
        var previousRegion: MotionRegion? = null
        var t = windowStart

        // sampledInWindow only grows for newly added times, so times already sampled do not use up
        // the per-window budget.
        while (t <= windowEnd &&
            sampledInWindow.size < maxSamplesPerWindow &&
            secondaryTimes.size < secondaryNoPrimaryCap
        ) {
            val stats = readFrameStats(
                retriever = retriever,
                timeMs = t,
                sampleFrameSizePx = sampleFrameSizePx,
                personVerticalContinuityBoost = config.personVerticalContinuityBoost,
                personNeighborhoodFloor = config.personNeighborhoodFloor
            )
            // An unreadable frame leaves previousStats as it was, so the next good frame is
            // compared with the last good one across the gap.
            if (stats != null) {
                var motionStrength = 0.0
                if (previousStats != null) {
                    val motion = computeMotionStrength(previousStats, stats, previousRegion)
                    motionStrength = motion.strength
                    previousRegion = motion.region

                    // Strengths from 85% of the threshold upward are logged, which also records
                    // near misses that add no signal.
                    if (motionStrength >= threshold * 0.85) {
                        Log.d(
                            "SamplingAnalysis",
                            "[person-sample][secondary] t=$t reason=${motion.reason.name} " +
                                "strength=${"%.3f".format(motion.strength)} " +
                                "person=${"%.3f".format(motion.region.personAffinity)} " +
                                "coverage=${"%.3f".format(motion.region.coverage)}"
                        )
                    }
                    if (motionStrength > threshold) {
                        // The candidate is first passed through signalPolicy.adjustSignal, then
                        // added with the secondary spacing setting rather than the primary one.
                        addSignalIfSparse(
                            signals = signals,
                            candidate = signalPolicy.adjustSignal(
                                SignalPoint(
                                    centerMs = t,
                                    strength = motionStrength,
                                    reason = motion.reason,
                                    personAffinity = motion.region.personAffinity,
                                    cameraAffinity = motion.cameraLikelihood,
                                    centroidX = motion.region.centroidX,
                                    motionCoverage = motion.region.coverage
                                )
                            ),
                            minSpacingMs = config.secondaryMinSignalSpacingMs
                        )
                    }
                }

                // Only a new time creates a quality sample and counts toward the per-window and
                // global caps.
                if (sampledTimes.add(t)) {
                    // Sharpness is texture variance over textureNormScale, clamped to 0..1; for
                    // example 150 / 300 gives 0.5.
                    qualitySamples += ClipQualityFilter.SamplePoint(
                        timeMs = t,
                        sharpnessScore = (stats.textureVar / config.textureNormScale).coerceIn(0.0, 1.0),
                        meanLuma = stats.meanLuma,
                        motionStrength = motionStrength
                    )
                    secondaryTimes += t
                    sampledInWindow += t
                }
                // Updated even when the time was a duplicate, so motion continuity is kept across
                // already-sampled times.
                previousStats = stats
            }
            // Progress advances for every attempted time, including unreadable frames and
            // duplicates, matching the per-time count of the estimate.
            progressStep += 1
            onProgress?.invoke(progressStep, false)
            t += sampleStep
        }

        // 计算该窗口检测到的信号数
        var windowDetectedSignals = 0
        // Counts added times that match the center of any signal, including a signal that was
        // already present at that exact time.
        sampledInWindow.forEach { timeStamp ->
            if (signals.any { it.centerMs == timeStamp }) {
                windowDetectedSignals += 1
            }
        }

        val capNote = if (maxSamplesPerWindow == Int.MAX_VALUE) "off" else "$maxSamplesPerWindow"
        Log.d(
            "SamplingAnalysis",
            "[appendSecondarySignals] 窗口[$windowIndex](${windowType})采样完成: " +
                "范围=$windowStart-$windowEnd ms, 宽度=$windowWidth ms, " +
                "步长=$baseStep ms → $sampleStep ms$adaptiveNote, " +
                "窗口上限=$capNote, " +
                "采样点数=${sampledInWindow.size}, 新增采样点=${sampledInWindow.size}, " +
                "检测到信号=$windowDetectedSignals"
        )
    }
    Log.d(
        "SamplingAnalysis",
        "[appendSecondarySignals] 二级采样完成: 新增采样点=${secondaryTimes.size}, 信号总数=${signals.size}, 总采样点数=${sampledTimes.size}"
    )

    // The final call passes true to mark the end, after all windows have been sampled.
    onProgress?.invoke(progressStep, true)
    return secondaryTimes.toList().sorted()
}

/**
 * Sums width / step + 1 over the windows using only base steps. It does not clip windows to the
 * duration or apply adaptive steps or caps, so it is an estimate for sizing progress.
 */
internal fun ClipRecallEngine.estimateSecondarySampleSteps(windows: List<SamplingWindow>): Int {
    if (!config.secondarySamplingEnabled || windows.isEmpty()) return 0
    return windows.sumOf { window ->
        val width = (window.endMs - window.startMs).coerceAtLeast(0L)
        val step = if (window.dense) {
            config.secondaryDenseSampleStepMs
        } else {
            config.secondarySparseSampleStepMs
        }.coerceAtLeast(1L)
        (width / step).toInt() + 1
    }
}

internal fun ClipRecallEngine.buildSamplingWindows(
    qualitySamples: List<ClipQualityFilter.SamplePoint>,
    durationMs: Long
): List<SamplingWindow> {
    // A duration of at least 1 ms keeps the fallback window and clamping ranges non-empty.
    val safeDuration = durationMs.coerceAtLeast(1L)
    val samples = qualitySamples.sortedBy { it.timeMs }
    if (samples.isEmpty()) {
        // Without first-pass samples, the whole clip becomes a single sparse window.
        return listOf(SamplingWindow(0L, safeDuration, dense = false))
    }

    // Each index is smoothed against the full list of motion strengths using
    // densitySmoothingRadius.
    val smoothed = samples.mapIndexed { index, _ ->
        smoothMotion(samples.map { it.motionStrength }, index, config.densitySmoothingRadius)
    }
    val enterThreshold = percentile(smoothed, config.denseEnterPercentile)
    val exitThreshold = percentile(smoothed, config.denseExitPercentile)

    Log.d("SamplingAnalysis", "[buildSamplingWindows] 一级采样统计: " +
        "样本数=${samples.size}, 时间范围=${samples.first().timeMs}-${samples.last().timeMs}ms, " +
        "强度范围=${String.format("%.3f", smoothed.minOrNull() ?: 0.0)}-" +
        "${String.format("%.3f", smoothed.maxOrNull() ?: 0.0)}, " +
        "平均强度=${String.format("%.3f", smoothed.average())}, " +
        "dense进入阈值=${String.format("%.3f", enterThreshold)}, " +
        "dense退出阈值=${String.format("%.3f", exitThreshold)}")

    // 显示首尾样本点的强度值与状态
    samples.forEachIndexed { index, sample ->
        val sampleStrength = if (index < smoothed.size) smoothed[index] else 0.0
        val status = when {
            index >= smoothed.size -> "UNKNOWN"
            smoothed[index] >= enterThreshold -> "DENSE"
            smoothed[index] >= exitThreshold -> "TRANSITION"
            else -> "SPARSE"
        }
        if (index < 5 || index >= samples.size - 5) { // 仅显示前 5 个和后 5 个
            Log.d("SamplingAnalysis", "[buildSamplingWindows] 样本[$index]: " +
                "时间=${sample.timeMs}ms, 强度=${String.format("%.3f", sampleStrength)}, 状态=$status")
        }
    }

    // 进入与退出阈值构成滞回判定
    val denseStates = mutableListOf<Boolean>()
    var isDense = false
    for (value in smoothed) {
        // Hysteresis example: with enter 0.6 and exit 0.4, values 0.5, 0.7, 0.45, 0.3 give false,
        // true, true, false, so a dip above the exit threshold stays dense.
        isDense = if (!isDense) value >= enterThreshold else value >= exitThreshold
        denseStates += isDense
    }

    // Finds the trailing dense run and counts its samples. A wide tail backed by few samples is
    // turned back to sparse.
    if (denseStates.isNotEmpty() && denseStates.last()) {
        var startIndex = denseStates.lastIndex
        while (startIndex > 0 && denseStates[startIndex - 1]) {
            startIndex -= 1
        }

        // Example: duration 60000 with a tail run starting at a sample at 50000 ms and 2 samples
        // gives width 10000 and support 2. It is downgraded if 10000 reaches the minimum width and
        // 2 is within the support limit.
        val supportSamples = denseStates.size - startIndex
        val startMs = samples[startIndex].timeMs.coerceIn(0L, safeDuration)
        val widthMs = (safeDuration - startMs).coerceAtLeast(0L)
        val shouldDowngrade = widthMs >= config.tailDenseDowngradeMinWidthMs &&
            supportSamples <= config.tailDenseDowngradeMaxSupportSamples

        if (shouldDowngrade) {
            for (index in startIndex..denseStates.lastIndex) {
                denseStates[index] = false
            }
            Log.w(
                "SamplingAnalysis",
                "[buildSamplingWindows] 尾段DENSE降级: start=${startMs}ms, width=${widthMs}ms, " +
                    "supportSamples=$supportSamples"
            )
        }
    }

    val rawWindows = mutableListOf<SamplingWindow>()
    // The first window begins at the first sample time, not zero; normalization later pulls it
    // back to zero.
    var start = samples.first().timeMs.coerceIn(0L, safeDuration)
    var currentDense = denseStates.first()
    for (index in 1 until samples.size) {
        val nextDense = denseStates[index]
        if (nextDense != currentDense) {
            // A boundary sits at the time of the first sample in the new state. Clamping to start
            // keeps window ends from going backwards.
            val endMs = samples[index].timeMs.coerceIn(start, safeDuration)
            rawWindows += SamplingWindow(start, endMs, currentDense)
            start = endMs
            currentDense = nextDense
        }
    }
    // The open last window always runs to the end of the clip.
    rawWindows += SamplingWindow(start, safeDuration, currentDense)

    Log.d("SamplingAnalysis", "[buildSamplingWindows] 原始采样窗口: " +
        "窗口数=${rawWindows.size}, dense窗口数=${rawWindows.count { it.dense }}")
    rawWindows.forEachIndexed { index, window ->
        val widthMs = window.endMs - window.startMs
        Log.d("SamplingAnalysis", "[buildSamplingWindows] 原始窗口[$index]: " +
            "范围=${window.startMs}-${window.endMs}ms, 宽度=${widthMs}ms, " +
            "类型=${if (window.dense) "DENSE" else "SPARSE"}")
    }

    return mergeAndNormalizeWindows(rawWindows, safeDuration)
}

private fun ClipRecallEngine.mergeAndNormalizeWindows(
    windows: List<SamplingWindow>,
    durationMs: Long
): List<SamplingWindow> {
    if (windows.isEmpty()) return listOf(SamplingWindow(0L, durationMs, dense = false))
    // Each window is clamped into 0..durationMs with end never before start, then sorted by start
    // so merging can look only at the previous window.
    val clipped = windows.map { window ->
        val start = window.startMs.coerceIn(0L, durationMs)
        val end = window.endMs.coerceIn(0L, durationMs).coerceAtLeast(start)
        window.copy(startMs = start, endMs = end)
    }.sortedBy { it.startMs }

    val merged = mutableListOf<SamplingWindow>()
    for (window in clipped) {
        if (merged.isEmpty()) {
            merged += window
            continue
        }
        val last = merged.last()
        // Example with a 500 ms gap setting: dense 0–1000 and dense 1400–2000 become dense 0–2000.
        // A window of a different type always starts a new entry.
        if (last.dense == window.dense && window.startMs <= last.endMs + config.windowMergeGapMs) {
            merged[merged.lastIndex] = last.copy(endMs = max(last.endMs, window.endMs))
        } else {
            merged += window
        }
    }

    // 过短的窗口不单独保留，并入相邻窗口。
    val compact = merged.toMutableList()
    var i = 0
    while (i < compact.size) {
        val window = compact[i]
        // A lone window is kept whatever its width, so the loop cannot empty the list.
        if ((window.endMs - window.startMs) >= config.minSamplingWindowMs || compact.size == 1) {
            i += 1
            continue
        }
        when {
            // When both neighbours share a type, all three become one window. The index steps back
            // so the merged window is checked again.
            i in 1 until compact.lastIndex -> {
                val left = compact[i - 1]
                val right = compact[i + 1]
                if (left.dense == right.dense) {
                    compact[i - 1] = left.copy(endMs = right.endMs)
                    compact.removeAt(i + 1)
                    compact.removeAt(i)
                    i = max(0, i - 1)
                } else {
                    // 边界不同语义时，选更长邻域吸收极短窗口。
                    val leftLen = left.endMs - left.startMs
                    // Ties go to the left neighbour, which is extended to the short window's end.
                    val rightLen = right.endMs - right.startMs
                    if (leftLen >= rightLen) {
                        compact[i - 1] = left.copy(endMs = window.endMs)
                    } else {
                        compact[i + 1] = right.copy(startMs = window.startMs)
                    }
                    compact.removeAt(i)
                    i = max(0, i - 1)
                }
            }
            // The first window is absorbed by its right neighbour; i stays at 0 so the new first
            // window is checked next.
            i == 0 -> {
                val right = compact[i + 1]
                compact[i + 1] = right.copy(startMs = window.startMs)
                compact.removeAt(i)
            }
            else -> {
                // The last window is absorbed by its left neighbour, and the index steps back to
                // recheck that neighbour.
                val left = compact[i - 1]
                compact[i - 1] = left.copy(endMs = window.endMs)
                compact.removeAt(i)
                i = max(0, i - 1)
            }
        }
    }

    // Forcing the first start to zero and the last end to durationMs makes the window list span
    // the whole clip.
    val concretized = compact.mapIndexed { index, window ->
        val start = if (index == 0) 0L else window.startMs
        val end = if (index == compact.lastIndex) durationMs else window.endMs
        window.copy(startMs = start, endMs = end.coerceAtLeast(start))
    }.toMutableList()

    // 尾部出现极短 dense 段落时，并回前序 sparse。
    if (concretized.size >= 2 && concretized.last().dense) {
        val tail = concretized.last()
        val tailWidth = tail.endMs - tail.startMs
        if (tailWidth < config.endTailDenseCollapseThresholdMs) {
            val prev = concretized[concretized.lastIndex - 1]
            if (!prev.dense) {
                concretized[concretized.lastIndex - 1] = prev.copy(endMs = tail.endMs)
                concretized.removeAt(concretized.lastIndex)
                Log.w(
                    "SamplingAnalysis",
                    "[mergeAndNormalizeWindows] 末端小DENSE已并回SPARSE: 原范围=${tail.startMs}-${tail.endMs}ms, " +
                        "宽度=${tailWidth}ms (< ${config.endTailDenseCollapseThresholdMs}ms), " +
                        "已扩展前序SPARSE至${tail.endMs}ms"
                )
            }
        }
    }

    // 激进的长尾dense降级检测：
    // 最后一个窗口是dense、足够长且位于视频尾部时，降级为sparse
    if (concretized.isNotEmpty() && concretized.last().dense) {
        val lastWindow = concretized.last()
        val windowWidth = lastWindow.endMs - lastWindow.startMs
        // Example: with duration 100000 and a tail percentile of 0.2, a last window starting at or
        // after 80000 ms counts as a tail window.
        val startPercent = lastWindow.startMs.toDouble() / durationMs

        // 检查是否为激进降级的目标窗口（长且在尾部）
        val isLongWindow = windowWidth >= config.aggressiveLongTailDenseThresholdMs
        val isTailWindow = startPercent >= (1.0 - config.videoTailPercentile)

        if (isLongWindow && isTailWindow) {
            // Only the type changes; the range of the last window is kept.
            concretized[concretized.lastIndex] = lastWindow.copy(dense = false)
            Log.w(
                "SamplingAnalysis",
                "[mergeAndNormalizeWindows] ⚠️ 激进长尾DENSE已降级为SPARSE: " +
                    "范围=${lastWindow.startMs}-${lastWindow.endMs}ms, " +
                    "宽度=${windowWidth}ms, 位置=${"%.1f".format(startPercent * 100)}% (在后${"%.0f".format(config.videoTailPercentile * 100)}%内)"
            )
        }
    }

    Log.d("SamplingAnalysis", "[mergeAndNormalizeWindows] 最终采样窗口: " +
        "窗口数=${concretized.size}, 总时长=${concretized.sumOf { it.endMs - it.startMs }}ms/${durationMs}ms, " +
        "dense窗口数=${concretized.count { it.dense }}, sparse窗口数=${concretized.count { !it.dense }}")
    concretized.forEachIndexed { index, window ->
        val widthMs = window.endMs - window.startMs
        val coverage = (widthMs.toDouble() / durationMs.toDouble()) * 100.0
        Log.d("SamplingAnalysis", "[mergeAndNormalizeWindows] 最终窗口[$index]: " +
            "范围=${window.startMs}-${window.endMs}ms, 宽度=${widthMs}ms (${"%.1f".format(coverage)}%), " +
            "类型=${if (window.dense) "DENSE" else "SPARSE"}")
    }

    // Falls back to one sparse window if the list is empty.
    return concretized.ifEmpty { listOf(SamplingWindow(0L, durationMs, dense = false)) }
}

// ===== 运动强度的时间分布（归一化到 0..1） =====
fun ClipRecallEngine.buildDensityBins(
    qualitySamples: List<ClipQualityFilter.SamplePoint>,
    durationMs: Long
): List<Float> {
    // Empty input gives an empty list, while input whose motion sums to zero gives binCount zeros.
    if (qualitySamples.isEmpty()) return emptyList()

    // At least 8 bins are used, however small the configured count.
    val binCount = config.densityBinCount.coerceAtLeast(8)
    val bins = FloatArray(binCount)
    val safeDurationMs = durationMs.coerceAtLeast(1L)

    qualitySamples.forEach { sample ->
        val ratio = (sample.timeMs.toFloat() / safeDurationMs.toFloat()).coerceIn(0f, 1f)
        // Example with 10 bins: a sample at 5000 ms of 10000 gives 0.5 × 9 = 4.5, so bin 4. Only a
        // sample at the very end reaches the last bin.
        val index = (ratio * (binCount - 1)).toInt().coerceIn(0, binCount - 1)
        // Negative strengths are clamped to zero so they cannot cancel motion in the same bin.
        bins[index] += sample.motionStrength.toFloat().coerceAtLeast(0f)
    }

    val maxValue = bins.maxOrNull()?.coerceAtLeast(0f) ?: 0f
    if (maxValue <= 0f) return List(binCount) { 0f }

    // Dividing by the largest bin sets the strongest bin to 1 and scales the others relative to
    // it.
    return bins.map { (it / maxValue).coerceIn(0f, 1f) }
}
