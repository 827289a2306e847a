/*
 * Turns frames sampled from a video clip into scored motion signals, with quality samples and
 * audio events merged in. collectSignals first runs an adaptive primary pass. A priority queue of
 * time intervals is polled, each interval is probed through a two-level frame cache and scored,
 * and it is split into children while budget remains. A secondary pass then fills in sampling
 * windows. Partial SignalCollections are streamed through onProgress as samples arrive. The caches
 * and pending intervals are returned in a checkpoint that a later call can pass back in to resume
 * the primary pass.
 */
package com.ixrotra.actionmoments.processing

import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.util.Log

import java.util.PriorityQueue

/**
 * The two cut points at fraction 1 − this value and at this value split an interval into three
 * parts of about 38.2%, 23.6% and 38.2%; probing and subdivision both use these same points.
 */
private const val GOLDEN_RATIO = 0.6180339887498949

internal fun ClipRecallEngine.collectSignals(
    durationMs: Long,
    sampleCount: Int,
    retriever: MediaMetadataRetriever,
    audioScan: AudioEnergyScanner.ScanResult = AudioEnergyScanner.ScanResult(emptyList(), 500L),
    sampleFrameSizePx: Int,
    frameRequestBucketMs: Long,
    onProgress: ((SignalCollection, Float) -> Unit)? = null,
    preferLocalitySampling: Boolean = false,
    continuationCheckpoint: RecallContinuationCheckpoint? = null
): SignalCollectionResult {
    // With fewer than two samples, no motion can be computed between frames, so an empty
    // collection is returned without touching the retriever.
    if (sampleCount < 2) return SignalCollectionResult(SignalCollection(emptyList(), emptyList()))
    val primaryStartedAt = SystemClock.elapsedRealtime()
    val primarySampleBudget = ClipRecallSamplingPolicy.computePrimarySampleBudget(sampleCount, config, config.adaptiveSamplingMode)
    // Highest priority is polled first, and equal priorities go to the longer span. For example,
    // two intervals with priority 0.4 spanning 800 ms and 300 ms are polled 800 ms first.
    val intervalComparator = Comparator<AdaptiveInterval> { left, right ->
        compareValues(right.priority, left.priority)
            .ifZero { compareValues(right.endMs - right.startMs, left.endMs - left.startMs) }
    }
    // Keyed by requested sample time. Insertion order matters because newly selected samples are
    // found later by dropping the keys that existed before an interval was analyzed.
    val orderedSamples = LinkedHashMap<Long, FrameStats>()
    // Keyed by the time actually decoded, so several requested times that resolve to the same
    // frame share one decode.
    val decodedFrames = LinkedHashMap<Long, FrameStats>()
    val queue = PriorityQueue(intervalComparator)
    val restoredPrimaryState = continuationCheckpoint?.primaryState
    // A resume restores both caches and the unfinished intervals instead of seeding a root
    // interval. The start and end frames are then not re-requested, because they are already
    // cached.
    if (restoredPrimaryState != null) {
        orderedSamples.putAll(restoredPrimaryState.sampleCache)
        decodedFrames.putAll(restoredPrimaryState.decodedFrameCache)
        queue.addAll(restoredPrimaryState.pendingIntervals)
    } else {
        // The root spans the whole clip at depth 0 with maximal priority, so it is polled first.
        // Its end is at least 1 ms so the span is never empty.
        queue += AdaptiveInterval(0L, durationMs.coerceAtLeast(1L), 0, Double.MAX_VALUE)
    }
    // This is the share of the 0–1 progress range given to the primary phase; the secondary phase
    // fills the rest. With secondary sampling off, the primary phase alone reaches 1.
    val primaryPhaseProgressCap = if (config.secondarySamplingEnabled) {
        config.primaryPhaseProgressCap.coerceIn(0f, 1f)
    } else {
        1f
    }
    var primarySelectionOrder = continuationCheckpoint?.primaryState?.insertionOrder ?: 0
    val orderedAdaptiveSamples = mutableSetOf<Long>()
    var latestActivatedPrimarySampleTimeMs: Long? = continuationCheckpoint?.primaryState?.latestPrimarySampleTimeMs

    // On a fresh run the clip's first and last frames are sampled before any interval, so the
    // first interval's probes already find its edges in the cache. If a decode fails, that
    // endpoint is simply skipped.
    if (continuationCheckpoint == null) {
        ensureSample(orderedSamples, decodedFrames, retriever, 0L, sampleFrameSizePx, frameRequestBucketMs)?.let {
            primarySelectionOrder += 1
            latestActivatedPrimarySampleTimeMs = 0L
            Log.d(
                "SamplingAnalysis",
                "[primary-order] #$primarySelectionOrder init time=0ms"
            )
            // In golden mode a listener sees the first frame on its own before the end frame is
            // added.
            if (onProgress != null &&
                config.adaptiveSamplingMode == ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE
            ) {
                val startOnlyCollection = buildSignalCollection(
                    sampleCache = orderedSamples,
                    latestPrimarySampleTimeMs = latestActivatedPrimarySampleTimeMs
                )
                orderedAdaptiveSamples.clear()
                orderedAdaptiveSamples.addAll(startOnlyCollection.primarySampleTimes)
                onProgress(startOnlyCollection, 0f)
            }
        }
        val endSample = durationMs.coerceAtLeast(1L)
        ensureSample(orderedSamples, decodedFrames, retriever, endSample, sampleFrameSizePx, frameRequestBucketMs)?.let {
            if (endSample !in orderedAdaptiveSamples) {
                primarySelectionOrder += 1
                latestActivatedPrimarySampleTimeMs = endSample
                Log.d(
                    "SamplingAnalysis",
                    "[primary-order] #$primarySelectionOrder init time=${endSample}ms"
                )
            }
        }
    }
    // When a resumed checkpoint has no latest time, this falls back to the most recently inserted
    // key, which is not necessarily the largest time.
    if (latestActivatedPrimarySampleTimeMs == null) {
        latestActivatedPrimarySampleTimeMs = orderedSamples.keys.lastOrNull()
    }
    if (onProgress != null && continuationCheckpoint == null) {
        val initialPartialCollection = buildSignalCollection(
            sampleCache = orderedSamples,
            latestPrimarySampleTimeMs = latestActivatedPrimarySampleTimeMs
        )
        orderedAdaptiveSamples.clear()
        orderedAdaptiveSamples.addAll(initialPartialCollection.primarySampleTimes)
        onProgress(initialPartialCollection, 0f)
    }

    var processedPrimaryIntervals = 0
    // The loop stops when the queue drains, when the sample budget is reached, or when polling
    // yields nothing.
    while (queue.isNotEmpty() && orderedSamples.size < primarySampleBudget) {
        val interval = pollAdaptiveInterval(queue, latestActivatedPrimarySampleTimeMs, preferLocalitySampling) ?: break
        val beforeSelectionKeys = orderedSamples.keys.toList()
        val analysis = analyzeAdaptiveInterval(
            interval = interval,
            retriever = retriever,
            sampleCache = orderedSamples,
            decodedFrameCache = decodedFrames,
            durationMs = durationMs,
            sampleFrameSizePx = sampleFrameSizePx,
            frameRequestBucketMs = frameRequestBucketMs
        )
        processedPrimaryIntervals += 1
        // Because ensureSample only appends to this LinkedHashMap, the keys after the old size are
        // exactly the samples this interval added. The last one becomes the locality anchor for
        // the next poll.
        val newlySelectedPrimarySamples = orderedSamples.keys.drop(beforeSelectionKeys.size)
        if (newlySelectedPrimarySamples.isNotEmpty()) {
            newlySelectedPrimarySamples.forEach { sampleTimeMs ->
                latestActivatedPrimarySampleTimeMs = sampleTimeMs
                primarySelectionOrder += 1
                Log.d(
                    "SamplingAnalysis",
                    "[primary-order] #$primarySelectionOrder time=${sampleTimeMs}ms interval=${interval.startMs}-${interval.endMs}ms depth=${interval.depth} gain=${"%.3f".format(analysis.marginalGain)} coverageRequired=${analysis.coverageRequired}"
                )
            }
        }
        // Children inherit this interval's analyzed priority, not their own. Children shorter than
        // adaptiveMinWindowMs are dropped, and no split happens once the budget is full.
        if (analysis.shouldSplit && orderedSamples.size < primarySampleBudget) {
            subdivideInterval(interval).forEach { child ->
                if (child.endMs - child.startMs >= config.adaptiveMinWindowMs) {
                    queue += child.copy(priority = analysis.priority)
                }
            }
        }
        if (onProgress != null) {
            // A partial is emitted when golden mode added samples, every partialEmitInterval
            // intervals, and at the loop's last iteration (empty queue or budget reached).
            // Progress is the budget fraction scaled by the cap; for example, 20 of 40 samples
            // with a cap of 0.6 gives 0.3.
            val shouldEmitPartial =
                (config.adaptiveSamplingMode == ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE &&
                    newlySelectedPrimarySamples.isNotEmpty()) ||
                    processedPrimaryIntervals % config.partialEmitInterval == 0 ||
                    queue.isEmpty() ||
                    orderedSamples.size >= primarySampleBudget
            if (shouldEmitPartial) {
                val partialCollection = buildSignalCollection(
                    sampleCache = orderedSamples,
                    latestPrimarySampleTimeMs = latestActivatedPrimarySampleTimeMs
                )
                orderedAdaptiveSamples.clear()
                orderedAdaptiveSamples.addAll(partialCollection.primarySampleTimes)
                onProgress(
                    partialCollection,
                    ((orderedSamples.size.toFloat() / primarySampleBudget.toFloat()).coerceIn(0f, 1f) * primaryPhaseProgressCap)
                        .coerceIn(0f, 1f)
                )
            }
        }
    }
    // The final primary view is rebuilt from the whole cache, so signals reflect every consecutive
    // pair in time order, not the order in which samples were selected.
    val mutableSignals = buildSignalCollection(
        sampleCache = orderedSamples,
        latestPrimarySampleTimeMs = latestActivatedPrimarySampleTimeMs
    )
    val primarySamplingElapsedMs = SystemClock.elapsedRealtime() - primaryStartedAt
    // Mutable copies are handed to appendSecondarySignals. The secondary progress callback reads
    // these same lists, so each snapshot it emits includes the secondary samples added so far.
    val signals = mutableSignals.signals.toMutableList()
    val qualitySamples = mutableSignals.qualitySamples.toMutableList()
    orderedAdaptiveSamples.clear()
    orderedAdaptiveSamples.addAll(mutableSignals.primarySampleTimes)
    // Sampling windows are built from the primary samples only, captured before any secondary
    // samples are appended.
    val primarySamplesSnapshot = qualitySamples.toList()
    val samplingWindows = buildSamplingWindows(
        qualitySamples = primarySamplesSnapshot,
        durationMs = durationMs
    )
    val secondarySampleSteps = estimateSecondarySampleSteps(samplingWindows)
    val secondaryStartedAt = SystemClock.elapsedRealtime()
    // Time in the secondary phase is mapped onto the range above the primary cap. For example,
    // with a cap of 0.6 and 5 of 10 steps done, progress is 0.6 + 0.4 × 0.5 = 0.8. Emission
    // happens when forced, every secondaryProgressEmitInterval steps, or on the last step.
    val secondaryProgressCallback = if (onProgress != null && secondarySampleSteps != 0) {
        { completedSteps: Int, force: Boolean ->
            val shouldEmit =
                force ||
                    completedSteps % config.secondaryProgressEmitInterval == 0 ||
                    completedSteps >= secondarySampleSteps
            if (shouldEmit) {
                val ratio = (completedSteps.toFloat() / secondarySampleSteps.toFloat()).coerceIn(0f, 1f)
                val progress = (primaryPhaseProgressCap + (1f - primaryPhaseProgressCap) * ratio).coerceIn(0f, 1f)
                // Secondary times are not tracked separately here; they are derived as every
                // quality-sample time that is not a primary time.
                val currentSecondarySampleTimes = qualitySamples
                    .map { it.timeMs }
                    .filterNot { it in orderedAdaptiveSamples }
                    .distinct()
                    .sorted()
                onProgress(
                    SignalCollection(
                        signals = signals.toList(),
                        qualitySamples = qualitySamples.toList(),
                        primarySampleTimes = orderedAdaptiveSamples.toList().sorted(),
                        secondarySampleTimes = currentSecondarySampleTimes,
                        latestPrimarySampleTimeMs = latestActivatedPrimarySampleTimeMs
                    ),
                    progress
                )
            }
        }
    } else {
        null
    }
    val explicitSecondarySampleTimes = appendSecondarySignals(
        durationMs = durationMs,
        retriever = retriever,
        samplingWindows = samplingWindows,
        signals = signals,
        qualitySamples = qualitySamples,
        sampleFrameSizePx = sampleFrameSizePx,
        onProgress = secondaryProgressCallback
    )
    // The phase is reported as 0 ms when the windows needed no secondary steps.
    val secondarySamplingElapsedMs = secondarySampleSteps.takeIf { it > 0 }?.let { SystemClock.elapsedRealtime() - secondaryStartedAt } ?: 0L

    // The caches are copied so later mutation does not change the checkpoint. Pending intervals
    // are stored in poll order. Only primary state is kept, so a resumed call reruns the secondary
    // phase from scratch.
    val continuationState = RecallContinuationCheckpoint(
        durationMs = durationMs,
        sampleFrameSizePx = sampleFrameSizePx,
        frameRequestBucketMs = frameRequestBucketMs,
        primaryState = PrimarySamplingSessionState(
            sampleCache = LinkedHashMap(orderedSamples),
            decodedFrameCache = decodedFrames.toMutableMap(),
            pendingIntervals = queue.toList().sortedWith(intervalComparator),
            latestPrimarySampleTimeMs = latestActivatedPrimarySampleTimeMs,
            insertionOrder = primarySelectionOrder
        )
    )
    // The final progress report at 1 carries video signals only; audio events are merged into the
    // returned collection alone.
    if (onProgress != null) {
        onProgress(
            SignalCollection(
                signals = signals.toList(),
                qualitySamples = qualitySamples.toList(),
                primarySampleTimes = orderedAdaptiveSamples.toList().sorted(),
                secondarySampleTimes = explicitSecondarySampleTimes,
                latestPrimarySampleTimeMs = latestActivatedPrimarySampleTimeMs
            ),
            1f
        )
    }
    return SignalCollectionResult(
        collection = SignalCollection(
            signals = mergeAudioSignals(signals, audioScan, durationMs),
            qualitySamples = qualitySamples,
            primarySampleTimes = orderedAdaptiveSamples.toList().sorted(),
            secondarySampleTimes = explicitSecondarySampleTimes,
            latestPrimarySampleTimeMs = latestActivatedPrimarySampleTimeMs,
            primarySamplingMs = primarySamplingElapsedMs,
            secondarySamplingMs = secondarySamplingElapsedMs
        ),
        continuationCheckpoint = continuationState
    )
}

/**
 * Picks the next interval to analyze. When locality sampling is requested and an anchor time
 * exists, it looks at the top few intervals by priority and lets the sampling policy choose among
 * them, relative to the latest primary sample.
 */
private fun ClipRecallEngine.pollAdaptiveInterval(
    queue: PriorityQueue<AdaptiveInterval>,
    latestPrimarySampleTimeMs: Long?,
    preferLocalitySampling: Boolean
): AdaptiveInterval? {
    // Plain priority order applies when locality is off, when nothing has been sampled yet, or
    // when there is at most one interval to choose from.
    if (!preferLocalitySampling || latestPrimarySampleTimeMs == null || queue.size <= 1) return queue.poll()
    val head = queue.peek()
    // Intervals still within the bootstrap depth keep strict priority order.
    if (head != null && head.depth < config.bootstrapSplitDepth) return queue.poll()
    // Up to this many intervals are removed from the queue. At least one is always taken, even if
    // the configured count is zero or negative.
    val lookaheadCount = config.remoteLocalityLookaheadCount.coerceAtLeast(1)
    val candidates = mutableListOf<AdaptiveInterval>()
    repeat(kotlin.math.min(lookaheadCount, queue.size)) {
        queue.poll()?.let { candidates += it }
    }
    if (candidates.isEmpty()) return null
    val chosen = ClipRecallSamplingPolicy.chooseAdaptiveIntervalForSampling(
        candidates.map { AdaptiveIntervalChoice(it.startMs, it.endMs, it.depth, it.priority) },
        latestPrimarySampleTimeMs,
        true,
        config.remoteLocalityWindowMs
    )
    // Candidates that were not chosen go back into the queue.
    candidates.forEach { candidate ->
        val isChosen = candidate.startMs == chosen.startMs &&
            candidate.endMs == chosen.endMs &&
            candidate.depth == chosen.depth &&
            candidate.priority == chosen.priority
        if (!isChosen) {
            queue += candidate
        }
    }
    return AdaptiveInterval(chosen.startMs, chosen.endMs, chosen.depth, chosen.priority)
}

/**
 * Adds audio events as signals only where no signal is already close by, then returns everything
 * sorted by time. If the scan is empty, the video list is returned unchanged.
 */
internal fun ClipRecallEngine.mergeAudioSignals(
    videoSignals: List<SignalPoint>,
    audioScan: AudioEnergyScanner.ScanResult,
    durationMs: Long
): List<SignalPoint> {
    if (audioScan.isEmpty) return videoSignals
    val merged = videoSignals.toMutableList()
    val mergeGapMs = audioScan.bucketMs
    audioScan.detectEvents(
        jumpThreshold = config.audioJumpThreshold,
        sustainThreshold = config.audioSustainThreshold,
        sustainMinConsecutiveBuckets = config.audioSustainMinConsecutiveBuckets,
        breakoutQuietThreshold = config.audioBreakoutQuietThreshold,
        breakoutJumpThreshold = config.audioBreakoutJumpThreshold
    ).forEach { audioEvent ->
        val eventMs = audioEvent.centerMs
        // Events past the clip's end are dropped.
        if (eventMs > durationMs) return@forEach
        // Proximity is checked against the growing merged list, so earlier audio events also block
        // later ones. For example, with 500 ms buckets and a signal at 1200 ms, an event at 1600
        // ms is skipped (400 < 500) but one at 1700 ms is added.
        val nearExisting = merged.any { kotlin.math.abs(it.centerMs - eventMs) < mergeGapMs }
        if (!nearExisting) {
            merged += signalPolicy.adjustSignal(
                SignalPoint(
                    centerMs = eventMs,
                    strength = audioEvent.strength.coerceIn(0.0, 1.0),
                    reason = when (audioEvent.kind) {
                        AudioEnergyScanner.EventKind.JUMP -> SignalReason.AUDIO_JUMP
                        AudioEnergyScanner.EventKind.SUSTAIN -> SignalReason.AUDIO_SUSTAIN
                        AudioEnergyScanner.EventKind.BREAKOUT -> SignalReason.AUDIO_BREAKOUT
                    }
                )
            )
        }
    }
    return merged.sortedBy { it.centerMs }
}

/**
 * Walks the cached samples in time order and compares each with its predecessor. A signal is
 * produced for each pair above signalThreshold, and a quality sample for every frame.
 */
private fun ClipRecallEngine.buildSignalCollection(
    sampleCache: Map<Long, FrameStats>,
    latestPrimarySampleTimeMs: Long? = null
): SignalCollection {
    if (sampleCache.isEmpty()) return SignalCollection(emptyList(), emptyList())
    val orderedSamples = sampleCache.entries.sortedBy { it.key }
    val signals = mutableListOf<SignalPoint>()
    val qualitySamples = mutableListOf<ClipQualityFilter.SamplePoint>()
    var previousStats: FrameStats? = null
    var regionTrajectory: MotionRegion? = null
    // The motion region from each pair is carried to the next pair, so centroid movement is
    // measured across consecutive comparisons.
    orderedSamples.forEach { (timeMs, stats) ->
        var motionStrength = 0.0
        val previous = previousStats
        // The earliest sample has no predecessor, so it gets motion 0 and can never be a signal.
        if (previous != null) {
            val motion = computeMotionStrength(previous, stats, regionTrajectory)
            motionStrength = motion.strength
            regionTrajectory = motion.region
            // Pairs at or above three quarters of the threshold are logged, while only those
            // strictly above the full threshold become signals.
            if (motion.strength >= config.signalThreshold * 0.75) {
                Log.d(
                    "SamplingAnalysis",
                    "[person-sample][primary] t=$timeMs reason=${motion.reason.name} strength=${"%.3f".format(motion.strength)} person=${"%.3f".format(motion.region.personAffinity)} coverage=${"%.3f".format(motion.region.coverage)}"
                )
            }
            if (motion.strength > config.signalThreshold) {
                signals += signalPolicy.adjustSignal(
                    SignalPoint(
                        centerMs = timeMs,
                        strength = motion.strength,
                        reason = motion.reason,
                        personAffinity = motion.region.personAffinity,
                        cameraAffinity = motion.cameraLikelihood,
                        centroidX = motion.region.centroidX,
                        motionCoverage = motion.region.coverage
                    )
                )
            }
        }
        qualitySamples += ClipQualityFilter.SamplePoint(
            timeMs = timeMs,
            sharpnessScore = (stats.textureVar / config.textureNormScale).coerceIn(0.0, 1.0),
            meanLuma = stats.meanLuma,
            motionStrength = motionStrength
        )
        previousStats = stats
    }
    val primarySampleTimes = orderedSamples.map { it.key }
    // Secondary times are always empty here, because only primary cache entries are read.
    val secondarySampleTimes = emptyList<Long>()
    return SignalCollection(
        signals = signals,
        qualitySamples = qualitySamples,
        primarySampleTimes = primarySampleTimes,
        secondarySampleTimes = secondarySampleTimes,
        latestPrimarySampleTimeMs = latestPrimarySampleTimeMs ?: orderedSamples.lastOrNull()?.key
    )
}

/**
 * Probes an interval, scores the motion between adjacent probes, and returns a priority for the
 * queue plus a decision on whether to split. Probe frames are added to the shared caches as a side
 * effect, which is how the caller sees new primary samples.
 */
private fun ClipRecallEngine.analyzeAdaptiveInterval(
    interval: AdaptiveInterval,
    retriever: MediaMetadataRetriever,
    sampleCache: MutableMap<Long, FrameStats>,
    decodedFrameCache: MutableMap<Long, FrameStats>,
    durationMs: Long,
    sampleFrameSizePx: Int,
    frameRequestBucketMs: Long
): WindowAnalysis {
    val localSpan = (interval.endMs - interval.startMs).coerceAtLeast(1L)
    val probePoints = buildProbePoints(interval, durationMs)
    val samples = probePoints.mapNotNull { timeMs ->
        ensureSample(sampleCache, decodedFrameCache, retriever, timeMs, sampleFrameSizePx, frameRequestBucketMs)?.let { timeMs to it }
    }
    // With fewer than two decodable probes, motion cannot be measured, so the interval gets zero
    // priority and is not split.
    if (samples.size < 2) return WindowAnalysis(priority = 0.0, shouldSplit = false)
    val motionPoints = mutableListOf<Triple<Long, Double, SignalReason>>()
    var previousRegion: MotionRegion? = null
    // Each motion point is placed at the midpoint of its two probe times.
    samples.zipWithNext().forEach { (previous, current) ->
        val motion = computeMotionStrength(previous.second, current.second, previousRegion)
        previousRegion = motion.region
        motionPoints += Triple(
            (previous.first + current.first) / 2L,
            motion.strength,
            motion.reason
        )
    }
    // For example, with strengths 0.1, 0.5 and 0.2, the edges are 0.1 and 0.2. Contrast is 0.1,
    // the interior peak is 0.5, and lift is 0.5 − 0.2 = 0.3. Dispersion is 0.267 − 0.2 = 0.067, so
    // structure = 0.07 + 0.02 = 0.09 and gain = 0.21 + 0.027 = 0.237.
    val meanMotion = motionPoints.map { it.second }.average().coerceAtLeast(0.0)
    val peakMotion = motionPoints.maxOfOrNull { it.second } ?: 0.0
    val spanWeight = (localSpan.toDouble() / config.adaptiveForceSplitWindowMs.coerceAtLeast(1L)).coerceIn(0.0, 1.0)
    val leftEdgeMotion = motionPoints.firstOrNull()?.second ?: 0.0
    val rightEdgeMotion = motionPoints.lastOrNull()?.second ?: 0.0
    val edgeContrast = kotlin.math.abs(leftEdgeMotion - rightEdgeMotion)
    // With two or fewer points there is no interior, so the overall peak stands in.
    val interiorPeak = if (motionPoints.size > 2) {
        motionPoints.subList(1, motionPoints.lastIndex).maxOf { it.second }
    } else {
        peakMotion
    }
    val edgeBaseline = kotlin.math.max(leftEdgeMotion, rightEdgeMotion)
    val interiorLift = (interiorPeak - edgeBaseline).coerceAtLeast(0.0)
    val dispersion = (meanMotion - edgeBaseline).coerceAtLeast(0.0)
    val structureDelta = (edgeContrast * 0.7 + dispersion * 0.3).coerceAtLeast(0.0)
    val marginalGain = (interiorLift * 0.7 + structureDelta * 0.3).coerceAtLeast(0.0)
    // Uniform mode ranks mostly by peak and mean motion, with a small bonus for long spans.
    val priority = when (config.adaptiveSamplingMode) {
        ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> {
            peakMotion * 0.62 + meanMotion * 0.28 + spanWeight * 0.10
        }
        // In golden mode, an interval that is too shallow or longer than goldenMaxGapMs gets a
        // fixed boost plus penalties that grow with span and missing depth. This ranks it above
        // intervals scored on motion alone whenever the boost exceeds their core score.
        ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> {
            val spanPenalty = (localSpan.toDouble() / config.goldenMaxGapMs.coerceAtLeast(1L)).coerceAtLeast(0.0)
            val depthPenalty = (config.goldenMinRequiredDepth - interval.depth).coerceAtLeast(0).toDouble()
            val coverageRequired = interval.depth < config.goldenMinRequiredDepth ||
                localSpan > config.goldenMaxGapMs
            val coreScore = marginalGain * 0.55 +
                peakMotion * 0.25 +
                edgeContrast * 0.12 +
                meanMotion * 0.08
            if (coverageRequired) {
                config.goldenCoveragePriorityBoost + spanPenalty + depthPenalty + coreScore
            } else {
                coreScore + spanWeight * 0.10
            }
        }
    }
    // Both modes refuse to split at or below adaptiveMinWindowMs or at adaptiveMaxDepth. Uniform
    // mode then splits while bootstrapping, on strong peak or mean motion, or for long spans.
    // Golden mode splits when coverage is still required or when the gain, peak or edge contrast
    // is high enough.
    val shouldSplit = when (config.adaptiveSamplingMode) {
        ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> {
            val totalSplitHumanLike = interval.depth < config.bootstrapSplitDepth ||
                peakMotion >= config.adaptivePeakSplitThreshold ||
                meanMotion >= config.adaptiveAverageSplitThreshold ||
                localSpan >= config.adaptiveForceSplitWindowMs
            localSpan > config.adaptiveMinWindowMs && interval.depth < config.adaptiveMaxDepth && totalSplitHumanLike
        }
        ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> {
            val needsCoverage = interval.depth < config.goldenMinRequiredDepth ||
                localSpan > config.goldenMaxGapMs
            val hasMarginalGain = marginalGain >= config.goldenMarginalGainThreshold ||
                peakMotion >= config.adaptivePeakSplitThreshold ||
                edgeContrast >= config.adaptiveEdgeSplitThreshold
            localSpan > config.adaptiveMinWindowMs &&
                interval.depth < config.adaptiveMaxDepth &&
                (needsCoverage || hasMarginalGain)
        }
    }
    // coverageRequired is computed in both modes and is used only for logging by the caller.
    return WindowAnalysis(priority, shouldSplit, marginalGain, coverageRequired = interval.depth < config.goldenMinRequiredDepth || localSpan > config.goldenMaxGapMs)
}

/**
 * Returns the sorted, distinct times at which an interval is sampled. The endpoints are always
 * included, so neighbouring intervals share edge frames through the cache.
 */
private fun ClipRecallEngine.buildProbePoints(
    interval: AdaptiveInterval,
    durationMs: Long
): List<Long> {
    val localSpan = (interval.endMs - interval.startMs).coerceAtLeast(1L)
    val effectiveDuration = durationMs.coerceAtLeast(1L)
    return when (config.adaptiveSamplingMode) {
        ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> {
            // Longer clips use more probes. Child intervals use half as many, but never fewer than
            // adaptiveChildMinProbeCount or 1.
            val rawProbeCount = when {
                effectiveDuration >= config.adaptiveLongProbeThresholdMs -> config.adaptiveProbeCountLong
                effectiveDuration >= config.adaptiveMediumProbeThresholdMs -> config.adaptiveProbeCountMedium
                else -> config.adaptiveProbeCountShort
            }
            val probeCount = if (interval.depth == 0) {
                rawProbeCount
            } else {
                kotlin.math.max(config.adaptiveChildMinProbeCount, rawProbeCount / 2)
            }.coerceAtLeast(1)
            // The fractions are evenly spaced and exclude both ends. For example, 3 probes give
            // 0.25, 0.5 and 0.75.
            val fractions = (1..probeCount).map { it.toDouble() / (probeCount + 1).toDouble() }
            buildList {
                add(interval.startMs)
                fractions.forEach { fraction ->
                    add(interpolate(interval.startMs, interval.endMs, fraction))
                }
                add(interval.endMs)
            }
        }
        ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> {
            buildList {
                val left = interpolate(interval.startMs, interval.endMs, 1.0 - GOLDEN_RATIO)
                val right = interpolate(interval.startMs, interval.endMs, GOLDEN_RATIO)
                add(interval.startMs)
                add(left)
                add(right)
                add(interval.endMs)
                // A midpoint is added only for spans of at least adaptiveForceMidpointWindowMs.
                if (localSpan >= config.adaptiveForceMidpointWindowMs) {
                    add(interpolate(interval.startMs, interval.endMs, 0.5))
                }
            }
        }
    }.map { it.coerceIn(0L, effectiveDuration) }
        .distinct()
        .sorted()
}

/**
 * Returns stats for a requested time, using the sample cache first and then the decoded-frame
 * cache, and decoding only when both miss. A failed read returns null and caches nothing, so a
 * later call retries.
 */
private fun ClipRecallEngine.ensureSample(
    sampleCache: MutableMap<Long, FrameStats>,
    decodedFrameCache: MutableMap<Long, FrameStats>,
    retriever: MediaMetadataRetriever,
    timeMs: Long,
    sampleFrameSizePx: Int,
    frameRequestBucketMs: Long
): FrameStats? {
    // Negative times are clamped to 0, and the clamped value is the cache key.
    val safeTimeMs = timeMs.coerceAtLeast(0L)
    sampleCache[safeTimeMs]?.let { return it }
    // Two requested times that resolve to the same request time reuse one decode but still get
    // separate sample keys.
    val decodeTimeMs = ClipRecallSamplingPolicy.resolveFrameRequestTimeMs(safeTimeMs, frameRequestBucketMs)
    val stats = decodedFrameCache[decodeTimeMs] ?: readFrameStats(
        retriever,
        decodeTimeMs,
        sampleFrameSizePx,
        config.personVerticalContinuityBoost,
        config.personNeighborhoodFloor
    )?.also {
        decodedFrameCache[decodeTimeMs] = it
    } ?: return null
    sampleCache[safeTimeMs] = stats
    return stats
}

/**
 * Splits into halves in uniform mode or into golden thirds otherwise. An empty list is returned
 * when the cut points collapse onto the bounds or onto each other, which stops recursion on tiny
 * spans.
 */
private fun ClipRecallEngine.subdivideInterval(interval: AdaptiveInterval): List<AdaptiveInterval> { return when (config.adaptiveSamplingMode) {
    ClipRecallEngine.AdaptiveSamplingMode.UNIFORM -> {
        val splitAt = interpolate(interval.startMs, interval.endMs, 0.5)
        if (splitAt <= interval.startMs || splitAt >= interval.endMs) return emptyList()
        listOf(
            AdaptiveInterval(interval.startMs, splitAt, interval.depth + 1, interval.priority),
            AdaptiveInterval(splitAt, interval.endMs, interval.depth + 1, interval.priority)
        )
    }
    ClipRecallEngine.AdaptiveSamplingMode.GOLDEN_RECURSIVE -> {
        val left = interpolate(interval.startMs, interval.endMs, 1.0 - GOLDEN_RATIO)
        val right = interpolate(interval.startMs, interval.endMs, GOLDEN_RATIO)
        if (left <= interval.startMs || right <= left || right >= interval.endMs) {
            emptyList()
        } else {
            listOf(
                AdaptiveInterval(interval.startMs, left, interval.depth + 1, interval.priority),
                AdaptiveInterval(left, right, interval.depth + 1, interval.priority),
                AdaptiveInterval(right, interval.endMs, interval.depth + 1, interval.priority)
            )
        }
    }
} }

/**
 * Scores how much changed between two frames using luma, texture, centroid movement and the share
 * of the frame in motion, each normalized to 0–1. For example, luma 0.5, texture 0.2, centroid 0
 * and coverage 0.4 give 0.19 + 0.056 + 0 + 0.048 = 0.294 before signalPolicy adjusts it.
 */
internal fun ClipRecallEngine.computeMotionStrength(
    previous: FrameStats,
    current: FrameStats,
    previousMotionRegion: MotionRegion? = null
): MotionStrengthResult {
    val lumaDelta = kotlin.math.abs(current.meanLuma - previous.meanLuma)
    val textureDelta = kotlin.math.abs(current.textureVar - previous.textureVar)
    val normalizedLuma = (lumaDelta / config.lumaNormScale).coerceIn(0.0, 1.0)
    val normalizedTexture = (textureDelta / config.textureNormScale).coerceIn(0.0, 1.0)
    val motionRegion = computeMotionRegion(previous, current)
    // Without a prior region, such as for the first pair, centroid movement counts as 0.
    val centroidDelta = if (previousMotionRegion == null) 0.0 else {
        val dx = motionRegion.centroidX - previousMotionRegion.centroidX
        val dy = motionRegion.centroidY - previousMotionRegion.centroidY
        kotlin.math.sqrt(dx * dx + dy * dy)
    }
    val normalizedCentroid = (centroidDelta / config.centroidNormScale).coerceIn(0.0, 1.0)
    val normalizedCoverage = (motionRegion.coverage / config.motionCoverageNormScale).coerceIn(0.0, 1.0)
    // Camera likelihood is high for broad luma and texture change. It is damped by person affinity
    // and drops to 0 once normalized centroid movement reaches 0.8.
    val cameraLikelihood = (
        (normalizedCoverage * 0.55 + normalizedLuma * 0.25 + normalizedTexture * 0.20) *
            (1.0 - motionRegion.personAffinity).coerceIn(0.0, 1.0) *
            (1.0 - (normalizedCentroid * 1.25).coerceIn(0.0, 1.0))
        ).coerceIn(0.0, 1.0)
    val strength = (normalizedLuma * 0.38 + normalizedTexture * 0.28 + normalizedCentroid * 0.22 + normalizedCoverage * 0.12).coerceIn(0.0, 1.0)
    // A centroid jump must clear both of its thresholds and exceed luma and texture; otherwise the
    // larger of luma and texture decides, with ties going to luma.
    val reason = when {
        normalizedCentroid >= config.centroidDominanceThreshold && normalizedCoverage >= config.motionCoverageThreshold && normalizedCentroid > normalizedLuma && normalizedCentroid > normalizedTexture -> SignalReason.CENTROID_JUMP
        normalizedLuma >= normalizedTexture -> SignalReason.LUMA_JUMP
        else -> SignalReason.MOTION_SHIFT
    }
    return signalPolicy.adjustMotionStrength(
        MotionStrengthResult(
            strength = strength,
            reason = reason,
            region = motionRegion,
            cameraLikelihood = cameraLikelihood
        )
    )
}

/**
 * Finds grid cells whose luma changed by at least motionRegionDiffThreshold and returns their
 * weighted centroid, the fraction of cells that changed, and how strongly the changes coincide
 * with person likelihood.
 */
private fun ClipRecallEngine.computeMotionRegion(
    previous: FrameStats,
    current: FrameStats
): MotionRegion {
    // With no sampled lumas or mismatched grids, cells cannot be compared, so the previous
    // centroid is kept with zero coverage.
    if (previous.sampledLumas.isEmpty() || current.sampledLumas.isEmpty()) {
        return MotionRegion(previous.centroidX, previous.centroidY, 0.0)
    }
    if (previous.gridWidth != current.gridWidth || previous.gridHeight != current.gridHeight) {
        return MotionRegion(previous.centroidX, previous.centroidY, 0.0)
    }
    val diffThreshold = config.motionRegionDiffThreshold
    var activeCount = 0
    var weightedX = 0.0
    var weightedY = 0.0
    var totalWeight = 0.0
    var plainWeightedX = 0.0
    var plainWeightedY = 0.0
    var plainTotalWeight = 0.0
    var personSupportWeightedSum = 0.0
    current.sampledLumas.indices.forEach { index ->
        val diff = kotlin.math.abs(current.sampledLumas[index] - previous.sampledLumas[index])
        if (diff < diffThreshold) return@forEach
        // Cells are stored row by row. For example, with grid width 4, index 6 is column 2, row 1,
        // and x normalizes to 2/3. A single column or row sits at 0.5.
        val gridX = index % current.gridWidth
        val gridY = index / current.gridWidth
        val normalizedX = if (current.gridWidth <= 1) 0.5 else gridX.toDouble() / (current.gridWidth - 1).toDouble()
        val normalizedY = if (current.gridHeight <= 1) 0.5 else gridY.toDouble() / (current.gridHeight - 1).toDouble()
        activeCount += 1
        val plainWeight = diff.toDouble()
        plainTotalWeight += plainWeight
        plainWeightedX += normalizedX * plainWeight
        plainWeightedY += normalizedY * plainWeight
        // Missing person values count as 0. Each cell uses the stronger of the two frames' person
        // likelihoods.
        val previousPerson = previous.sampledPersonLikelihood.getOrNull(index)?.toDouble() ?: 0.0
        val currentPerson = current.sampledPersonLikelihood.getOrNull(index)?.toDouble() ?: 0.0
        val support = kotlin.math.max(previousPerson, currentPerson).coerceIn(0.0, 1.0)
        // The centroid weight is raised for cells with person support, which pulls the centroid
        // toward people. Coverage and the plain weights are unaffected.
        val weight = diff * (1.0 + config.personMotionBiasStrength * support)
        personSupportWeightedSum += diff * support
        totalWeight += weight
        weightedX += normalizedX * weight
        weightedY += normalizedY * weight
    }
    if (activeCount == 0 || plainTotalWeight <= 0.0) {
        return MotionRegion(previous.centroidX, previous.centroidY, 0.0)
    }
    val centroidX = if (totalWeight > 0.0) weightedX / totalWeight else plainWeightedX / plainTotalWeight
    val centroidY = if (totalWeight > 0.0) weightedY / totalWeight else plainWeightedY / plainTotalWeight
    return MotionRegion(
        centroidX = centroidX.coerceIn(0.0, 1.0),
        centroidY = centroidY.coerceIn(0.0, 1.0),
        coverage = activeCount.toDouble() / current.sampledLumas.size.toDouble(),
        personAffinity = (personSupportWeightedSum / plainTotalWeight).coerceIn(0.0, 1.0)
    )
}

/**
 * Sizes the candidate list as half the strategy maximum, raised to the minimum, plus bonuses for
 * signal count, dense coverage, active density bins and dense windows, all clamped between the
 * configured limits. For example, with a baseline of 5 and 12 signals at 4 per extra candidate,
 * the signal bonus is 3.
 */
internal fun ClipRecallEngine.computeAdaptiveCandidateBudget(
    strategy: ClipRecallEngine.RecallStrategy,
    durationMs: Long,
    signals: List<SignalPoint>,
    samplingWindows: List<SamplingWindow>,
    densityBins: List<Float>
): Int {
    val denseWindowMs = samplingWindows.filter { it.dense }.sumOf { (it.endMs - it.startMs).coerceAtLeast(0L) }
    val denseCoverageRatio = denseWindowMs.toDouble() / durationMs.coerceAtLeast(1L).toDouble()
    val denseWindowCount = samplingWindows.count { it.dense }
    val activeBinCount = densityBins.count { it >= config.activeDensityThreshold }
    val signalBonus = signals.size / config.signalPerExtraCandidate
    val coverageBonus = (denseCoverageRatio / config.denseCoveragePerExtraCandidate).toInt()
    val densityBonus = activeBinCount / config.activeBinsPerExtraCandidate
    // Each pair of dense windows adds one candidate.
    val windowBonus = denseWindowCount / 2
    val baseline = kotlin.math.max(config.minAdaptiveCandidates, strategy.maxCandidates / 2)
    return (baseline + signalBonus + coverageBonus + densityBonus + windowBonus)
        .coerceIn(config.minAdaptiveCandidates, config.maxAdaptiveCandidates)
}

/**
 * Falls back to a secondary comparison only when the primary one ties.
 */
private fun Int.ifZero(other: () -> Int): Int = if (this != 0) this else other()
