/*
 * Applies an optional loudness normalization and a peak limiter to 16-bit or float PCM, one frame
 * at a time. queueInput reads each frame into the shared frameSamples array and measures its peak
 * and mean square. It passes the mean square to updateNormalizationGain, then scales the frame so
 * no output sample goes past the ceiling. Both gains and the smoothed level carry over between
 * buffers until onFlush resets them. onConfigure must run first so that frameSamples has one slot
 * per channel.
 */
package com.belsalio.mock;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Loudness tracking plus a lookahead-free safety limiter.
 */
final class AudioFlowAudioProcessor extends BaseAudioProcessor {
    private static final float NORMALIZATION_TARGET_RMS = 0.16f;
    private static final float MIN_NORMALIZATION_GAIN = 0.65f;
    private static final float MAX_NORMALIZATION_GAIN = 1.80f;
    private static final float LIMITER_CEILING = 0.89f;
    private static final float MIN_NORMALIZATION_RMS = 0.001f;
    private static final double NORMALIZATION_RMS_SECONDS = 0.40;
    private static final double NORMALIZATION_ATTACK_SECONDS = 0.25;
    private static final double NORMALIZATION_RELEASE_SECONDS = 1.20;
    private static final double LIMITER_RELEASE_SECONDS = 0.080;

    /**
     * Written by setNormalizationEnabled and read once per frame; volatile makes a change visible
     * to the thread running queueInput.
     */
    private volatile boolean normalizationEnabled;
    private double smoothedRmsSquared;
    private float normalizationGain = 1f;
    private float limiterGain = 1f;
    private float[] frameSamples = new float[0];

    void setNormalizationEnabled(boolean enabled) {
        normalizationEnabled = enabled;
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT
                && inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) {
            // Returning NOT_SET leaves the processor inactive, so other encodings pass through
            // untouched.
            return AudioFormat.NOT_SET;
        }
        frameSamples = new float[inputAudioFormat.channelCount];
        return inputAudioFormat;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int bytesPerSample = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT ? Float.BYTES : Short.BYTES;
        int bytesPerFrame = bytesPerSample * inputAudioFormat.channelCount;
        // A partial trailing frame stays in the input buffer for the next call; for example,
        // stereo 16-bit uses 4 bytes per frame, so 10 remaining bytes give 2 frames and 8
        // processed bytes.
        int frameCount = inputBuffer.remaining() / bytesPerFrame;
        int bytesToProcess = frameCount * bytesPerFrame;
        ByteBuffer outputBuffer = replaceOutputBuffer(bytesToProcess).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer readBuffer = inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);

        // Clamping the sample rate to at least 1 keeps the coefficient divisions finite.
        double sampleRate = Math.max(1, inputAudioFormat.sampleRate);
        // One-pole smoothing coefficient for a 0.4 s window; at 48000 Hz it is 1 - exp(-1/19200),
        // about 0.000052.
        double rmsAlpha = 1.0 - Math.exp(-1.0 / (sampleRate * NORMALIZATION_RMS_SECONDS));
        double releaseAlpha = 1.0 - Math.exp(-1.0 / (sampleRate * LIMITER_RELEASE_SECONDS));
        for (int frame = 0; frame < frameCount; frame++) {
            double meanSquare = 0.0;
            float peak = 0f;
            for (int channel = 0; channel < inputAudioFormat.channelCount; channel++) {
                float sample = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
                        ? readBuffer.getFloat()
                        : readBuffer.getShort() / 32768f;
                if (Float.isNaN(sample) || Float.isInfinite(sample)) {
                    sample = 0f;
                }
                frameSamples[channel] = sample;
                peak = Math.max(peak, Math.abs(sample));
                meanSquare += sample * sample;
            }
            meanSquare /= inputAudioFormat.channelCount;

            float currentNormalizationGain = updateNormalizationGain(meanSquare, rmsAlpha, sampleRate);
            float postGainPeak = peak * currentNormalizationGain;
            // For example, a peak of 0.6 under a normalization gain of 1.8 becomes 1.08, so the
            // target is 0.89 / 1.08, about 0.824.
            float targetLimiterGain = postGainPeak > LIMITER_CEILING ? LIMITER_CEILING / postGainPeak : 1f;
            // A deeper reduction takes effect at once, while recovery toward unity follows the 80
            // ms release coefficient.
            if (targetLimiterGain < limiterGain) {
                limiterGain = targetLimiterGain;
            } else {
                limiterGain += (float) ((targetLimiterGain - limiterGain) * releaseAlpha);
            }
            float gain = currentNormalizationGain * limiterGain;
            for (float frameSample : frameSamples) {
                float processed = Math.max(-LIMITER_CEILING, Math.min(LIMITER_CEILING, frameSample * gain));
                if (inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT) {
                    outputBuffer.putFloat(processed);
                } else {
                    // Full scale 0.89 becomes round(29163.52) = 29164; the clamp keeps any result
                    // inside the short range.
                    short output = (short) Math.max(
                            Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(processed * 32768f)));
                    outputBuffer.putShort(output);
                }
            }
        }
        ((Buffer) inputBuffer).position(inputBuffer.position() + bytesToProcess);
        if (frameCount == 0) {
            ((Buffer) outputBuffer).position(0);
        }
        ((Buffer) outputBuffer).flip();
    }

    /**
     * Silence below 0.001 RMS, or normalization being switched off, leaves the target at 1, so the
     * gain glides back to unity rather than boosting noise.
     */
    private float updateNormalizationGain(double meanSquare, double rmsAlpha, double sampleRate) {
        smoothedRmsSquared += rmsAlpha * (meanSquare - smoothedRmsSquared);
        float targetGain = 1f;
        if (normalizationEnabled) {
            double rms = Math.sqrt(smoothedRmsSquared);
            if (rms >= MIN_NORMALIZATION_RMS) {
                // For example, an RMS of 0.08 gives 0.16 / 0.08 = 2.0, which is clamped to 1.8,
                // and an RMS of 0.32 gives 0.5, which is raised to 0.65.
                targetGain = (float) Math.max(
                        MIN_NORMALIZATION_GAIN,
                        Math.min(MAX_NORMALIZATION_GAIN, NORMALIZATION_TARGET_RMS / rms));
            }
        }
        // A falling gain uses the faster 0.25 s constant, and a rising gain uses the slower 1.2 s
        // constant.
        double timeConstant = targetGain < normalizationGain
                ? NORMALIZATION_ATTACK_SECONDS
                : NORMALIZATION_RELEASE_SECONDS;
        double alpha = 1.0 - Math.exp(-1.0 / (sampleRate * timeConstant));
        normalizationGain += (float) (alpha * (targetGain - normalizationGain));
        return normalizationGain;
    }

    @Override
    protected void onFlush() {
        // Resetting here starts the next stream at unity gain with no level left over from earlier
        // audio.
        smoothedRmsSquared = 0.0;
        normalizationGain = 1f;
        limiterGain = 1f;
    }
}
