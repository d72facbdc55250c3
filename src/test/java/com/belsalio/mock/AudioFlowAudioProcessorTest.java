/*
 * Tests AudioFlowAudioProcessor by driving it the way the pipeline does. Each test gets a
 * processor from start, which configures it, sets normalization and flushes it. Audio then goes in
 * as one little-endian buffer through queueInput, and the result comes back through getOutput. The
 * float helper writes samples into a byte buffer and reads the output back over the same array, so
 * callers get processed samples in place. lastPeak builds on that to measure how the gain behaves
 * over time.
 */
package com.belsalio.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** Drives the processor as Media3's pipeline does: configure, flush, queueInput, getOutput. */
public final class AudioFlowAudioProcessorTest {
    private static final int RATE = 48000;

    /**
     * The flush must come after configure: the base class copies the configured format into
     * inputAudioFormat only at flush, so skipping it would leave the processor working with
     * NOT_SET.
     */
    private static AudioFlowAudioProcessor start(int encoding, int channels, boolean normalize)
            throws Exception {
        AudioFlowAudioProcessor processor = new AudioFlowAudioProcessor();
        processor.configure(new AudioFormat(RATE, channels, encoding));
        processor.setNormalizationEnabled(normalize);
        processor.flush();
        return processor;
    }

    private static ByteBuffer run(AudioFlowAudioProcessor processor, ByteBuffer input) {
        // The output buffer comes from replaceOutputBuffer in native order, so both sides are
        // pinned to little-endian to keep decoding the same on any host.
        processor.queueInput(input.order(ByteOrder.LITTLE_ENDIAN));
        return processor.getOutput().order(ByteOrder.LITTLE_ENDIAN);
    }

    private static float[] run(AudioFlowAudioProcessor processor, float... samples) {
        // Four bytes per float. asFloatBuffer writes through a view without moving the byte
        // buffer's position, so the whole input is still readable from position 0.
        ByteBuffer input = ByteBuffer.allocate(samples.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        input.asFloatBuffer().put(samples);
        // The output overwrites the caller's array. If fewer floats come out than went in,
        // FloatBuffer.get throws BufferUnderflowException.
        run(processor, input).asFloatBuffer().get(samples);
        return samples;
    }

    /** A 440 Hz sine; its peak over the last second after processing. */
    private static float lastPeak(AudioFlowAudioProcessor processor, float amplitude, int seconds) {
        float[] samples = new float[RATE * seconds];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = amplitude * (float) Math.sin(2 * Math.PI * 440 * i / RATE);
        }
        run(processor, samples);
        float peak = 0f;
        // Only the final RATE samples count: with 3 seconds that is indices 96000 to 143999, so
        // the earlier seconds never set the peak.
        for (int i = samples.length - RATE; i < samples.length; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return peak;
    }

    @Test
    public void fullScale16BitStereoStaysUnderCeiling() throws Exception {
        // There are RATE stereo 16-bit frames of 4 bytes each, or 96000 shorts. Since i % 4 < 2,
        // shorts 0 and 1 are MAX and shorts 2 and 3 are MIN, so frames alternate between (MAX,
        // MAX) and (MIN, MIN).
        ByteBuffer input = ByteBuffer.allocate(RATE * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE * 2; i++) {
            input.putShort(i % 4 < 2 ? Short.MAX_VALUE : Short.MIN_VALUE);
        }
        // flip sets the limit to the 192000 bytes written and rewinds to 0.
        ByteBuffer output = run(start(C.ENCODING_PCM_16BIT, 2, false), input.flip());
        assertEquals(RATE * 4, output.remaining());
        int max = 0;
        while (output.hasRemaining()) {
            // getShort widens to int before abs, so -32768 becomes 32768 instead of overflowing.
            // The expected max is round(29163.52) = 29164.
            max = Math.max(max, Math.abs(output.getShort()));
        }
        // The 0.89 ceiling as a rounded 16-bit sample.
        assertEquals(Math.round(0.89f * 32768f), max);
    }

    @Test
    public void normalizationRaisesQuietSignalOnlyWhenEnabled() throws Exception {
        // A sine of peak 0.0707 has RMS 0.05.
        assertTrue(lastPeak(start(C.ENCODING_PCM_FLOAT, 1, true), 0.0707f, 3) > 1.5f * 0.0707f);
        // With normalization off, the peak must stay within 1e-4 of the input amplitude.
        assertEquals(0.0707f, lastPeak(start(C.ENCODING_PCM_FLOAT, 1, false), 0.0707f, 3), 1e-4f);
    }

    @Test
    public void nonFiniteSamplesBecomeSilence() throws Exception {
        // The first stereo frame is NaN and +Infinity. The second frame must pass nearly unchanged
        // even with normalization on.
        float[] output = run(
                start(C.ENCODING_PCM_FLOAT, 2, true), Float.NaN, Float.POSITIVE_INFINITY, 0.5f, -0.5f);
        assertEquals(0f, output[0], 0f);
        assertEquals(0f, output[1], 0f);
        assertEquals(0.5f, output[2], 1e-3f);
        assertEquals(-0.5f, output[3], 1e-3f);
    }

    @Test
    public void otherEncodingsLeaveProcessorInactive() throws Exception {
        // Android's 8-bit and 24-bit PCM encodings.
        for (int encoding : new int[] {3, 21}) {
            AudioFlowAudioProcessor processor = new AudioFlowAudioProcessor();
            // The stub's isActive compares the pending output format to NOT_SET, so a declined
            // configure leaves the processor inactive.
            assertEquals(AudioFormat.NOT_SET, processor.configure(new AudioFormat(RATE, 2, encoding)));
            assertFalse(processor.isActive());
        }
    }

    @Test
    public void partialFrameStaysInInput() throws Exception {
        // 18 zeroed bytes are four 4-byte frames plus 2 bytes. Only the 16 whole-frame bytes may
        // be consumed, leaving position at 16.
        ByteBuffer input = ByteBuffer.allocate(4 * 4 + 2);
        assertEquals(16, run(start(C.ENCODING_PCM_16BIT, 2, false), input).remaining());
        assertEquals(16, input.position());
    }

    @Test
    public void flushRestoresUnityGains() throws Exception {
        AudioFlowAudioProcessor processor = start(C.ENCODING_PCM_FLOAT, 1, true);
        // A full-scale second lowers the gain. The peak it returns is unused.
        lastPeak(processor, 1f, 1);
        assertTrue(run(processor, 0.5f)[0] < 0.4f);
        processor.flush();
        // After flush the same 0.5 sample must come out as 0.5 again.
        assertEquals(0.5f, run(processor, 0.5f)[0], 1e-4f);
    }
}
