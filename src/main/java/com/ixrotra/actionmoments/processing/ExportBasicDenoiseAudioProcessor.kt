/*
 * Reduces noise in 16-bit PCM audio during Media3 export by splitting each sample into six
 * frequency bands with five parallel first-order low-pass filters, scaling each band separately
 * and then applying one final boost. onConfigure must run first: it rejects other encodings,
 * derives one smoothing coefficient per cutoff from the sample rate and sizes one filter state per
 * channel for each band. queueInput then reads interleaved frames, advances the per-channel filter
 * states and writes the rescaled samples to an output buffer of the same size. Flush zeroes the
 * filter states but keeps the configuration, while reset also drops the coefficients and arrays.
 */
package com.ixrotra.actionmoments.processing

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp

/**
 * 基础降噪：在 Media3 导出链路中做低成本的多段抑制。
 *
 * 用多段抑制 + 轻量补偿增益实现，仅支持 16 位 PCM 输入。
 */
@UnstableApi
class ExportBasicDenoiseAudioProcessor : BaseAudioProcessor() {
    private var channelCount: Int = 0
    private var sampleRate: Int = 0

    /**
     * Smoothing coefficients in 0..1, one per band cutoff; they depend on sampleRate, so they are
     * valid only after onConfigure.
     */
    private var alphaLow: Float = 0f
    private var alphaLowMid: Float = 0f
    private var alphaPresence: Float = 0f
    private var alphaSpeech: Float = 0f
    private var alphaHigh: Float = 0f

    /**
     * Last filter output for each channel, indexed by channel; the length equals channelCount
     * after onConfigure and is zero before it.
     */
    private var lowState: FloatArray = FloatArray(0)
    private var lowMidState: FloatArray = FloatArray(0)
    private var presenceState: FloatArray = FloatArray(0)
    private var speechState: FloatArray = FloatArray(0)
    private var highState: FloatArray = FloatArray(0)

    /** 初始化采样率、声道数和多段低通状态。 */
    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        channelCount = inputAudioFormat.channelCount
        sampleRate = inputAudioFormat.sampleRate
        // sampleRate must be assigned before these calls because computeAlpha divides by it;
        // cutoffs are in millihertz, so 150_000 means 150 Hz.
        alphaLow = computeAlpha(150_000)
        alphaLowMid = computeAlpha(550_000)
        alphaPresence = computeAlpha(1_200_000)
        alphaSpeech = computeAlpha(2_600_000)
        alphaHigh = computeAlpha(3_200_000)
        // Fresh zeroed arrays keep filter history from an earlier format or channel count from
        // carrying over.
        lowState = FloatArray(channelCount)
        lowMidState = FloatArray(channelCount)
        presenceState = FloatArray(channelCount)
        speechState = FloatArray(channelCount)
        highState = FloatArray(channelCount)
        return inputAudioFormat
    }

    /** 逐采样对输入 PCM 做基础降噪，并写入导出链路的输出缓冲。 */
    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) {
            return
        }

        // The output has exactly the input's byte count because each 16-bit sample read produces
        // one 16-bit sample written.
        val outputSize = inputBuffer.remaining()
        val outputBuffer = replaceOutputBuffer(outputSize).order(ByteOrder.LITTLE_ENDIAN)
        inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Band gains are given in millibels and converted by BasicDenoiseProfile; they are
        // recomputed on every call.
        val lowGain = BasicDenoiseProfile.amplitudeForMilliBel(-1200)
        val lowMidGain = BasicDenoiseProfile.amplitudeForMilliBel(-700)
        val presenceGain = BasicDenoiseProfile.amplitudeForMilliBel(-200)
        val speechGain = BasicDenoiseProfile.amplitudeForMilliBel(300)
        val highGain = BasicDenoiseProfile.amplitudeForMilliBel(-900)

        val speechCompensationGain = BasicDenoiseProfile.amplitudeForMilliBel(450)
        // Only whole frames are consumed; each pass reads one interleaved short per channel, so
        // channelIndex picks that channel's filter state.
        while (inputBuffer.remaining() >= inputAudioFormat.bytesPerFrame) {
            for (channelIndex in 0 until channelCount) {
                // Scales to roughly -1..1, e.g. a raw -16384 becomes -0.5.
                val inputSample = (inputBuffer.short / 32768f).coerceIn(-1f, 1f)
                val lowBand = updateLowPass(lowState, channelIndex, alphaLow, inputSample)
                val lowMidBand = updateLowPass(lowMidState, channelIndex, alphaLowMid, inputSample)
                val presenceBand = updateLowPass(presenceState, channelIndex, alphaPresence, inputSample)
                val speechBand = updateLowPass(speechState, channelIndex, alphaSpeech, inputSample)
                val highBand = updateLowPass(highState, channelIndex, alphaHigh, inputSample)

                // Differences of neighbouring low-pass outputs give the bands between cutoffs, and
                // the six components sum back exactly to inputSample, so unit gains would leave
                // the signal unchanged before compensation.
                val lowComponent = lowBand
                val lowMidComponent = lowMidBand - lowBand
                val presenceComponent = presenceBand - lowMidBand
                val speechComponent = speechBand - presenceBand
                val highComponent = highBand - speechBand
                val residualHighComponent = inputSample - highBand
                // The band between the two highest cutoffs passes unscaled, while every other band
                // gets its own gain.
                val enhancedSample =
                    lowComponent * lowGain +
                        lowMidComponent * lowMidGain +
                        presenceComponent * presenceGain +
                        speechComponent * speechGain +
                        highComponent +
                        residualHighComponent * highGain
                val finalSample = enhancedSample * speechCompensationGain
                outputBuffer.putShort(floatToPcm16(finalSample))
            }
        }
        (outputBuffer as Buffer).flip()
    }

    /** flush 时重置内部状态，避免上一段残留影响当前波形。 */
    override fun onFlush() {
        resetStates()
    }

    /** 处理器重置时清空状态和缓存数组。 */
    override fun onReset() {
        channelCount = 0
        sampleRate = 0
        lowState = FloatArray(0)
        lowMidState = FloatArray(0)
        presenceState = FloatArray(0)
        speechState = FloatArray(0)
        highState = FloatArray(0)
        alphaLow = 0f
        alphaLowMid = 0f
        alphaPresence = 0f
        alphaSpeech = 0f
        alphaHigh = 0f
    }

    /** 把低通滤波器状态全部归零。 */
    private fun resetStates() {
        lowState.fill(0f)
        lowMidState.fill(0f)
        presenceState.fill(0f)
        speechState.fill(0f)
        highState.fill(0f)
    }

    /** 把目标截止频率映射成一阶 IIR 低通平滑系数。 */
    private fun computeAlpha(cutoffFrequencyMilliHz: Int): Float {
        val cutoffFrequencyHz = cutoffFrequencyMilliHz / 1_000.0
        // Example: at 48000 Hz and a 150 Hz cutoff the step is about -0.0196, giving alpha = 1 -
        // e^-0.0196 ≈ 0.0194; the coerceAtLeast guards a zero sample rate.
        val angularStep = -2.0 * Math.PI * cutoffFrequencyHz / sampleRate.toDouble().coerceAtLeast(1.0)
        return (1.0 - exp(angularStep)).toFloat().coerceIn(0f, 1f)
    }

    /** 推进一阶低通的内部状态，并返回当前带宽平滑后的值。 */
    private fun updateLowPass(
        state: FloatArray,
        channelIndex: Int,
        alpha: Float,
        input: Float
    ): Float {
        // One-pole smoothing: the state moves toward the input by alpha of the gap, so a larger
        // alpha follows the input faster and passes higher frequencies.
        state[channelIndex] += alpha * (input - state[channelIndex])
        return state[channelIndex]
    }

    /** 输出前统一做裁剪和量化，避免滤波后溢出。 */
    private fun floatToPcm16(sample: Float): Short {
        // Example: -0.5 times 32767 is -16383.5, and toInt truncates toward zero to -16383.
        val clamped = sample.coerceIn(-1f, 1f)
        return (clamped * Short.MAX_VALUE)
            .toInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            .toShort()
    }
}
