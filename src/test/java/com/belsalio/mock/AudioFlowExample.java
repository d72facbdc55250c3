/*
 * Runs a PCM WAV file through AudioFlowAudioProcessor. It maps the file's sample format to a
 * Media3 encoding, then configures the processor, takes normalization from the optional third
 * argument and flushes. When the processor is active, the bytes pass through a 4096-byte buffer
 * chunk by chunk and the collected output replaces the original bytes; otherwise the file is
 * copied unchanged. The written WAVE keeps the input's AudioFormat.
 */
package com.belsalio.mock;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Runs AudioFlowAudioProcessor on a PCM WAV file, doing Media3's pipeline part:
 * AudioFlowExample input.wav output.wav [normalize]
 */
public final class AudioFlowExample {

    public static void main(String[] args) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new File(args[0]));
        AudioFormat format = in.getFormat();
        byte[] bytes = in.readAllBytes();

        AudioFlowAudioProcessor processor = new AudioFlowAudioProcessor();
        processor.configure(new AudioProcessor.AudioFormat(
                (int) format.getSampleRate(), format.getChannels(), encoding(format)));
        processor.setNormalizationEnabled(args.length > 2 && args[2].equals("normalize"));
        processor.flush();

        byte[] output = bytes;
        // The pipeline bypasses an inactive processor.
        if (processor.isActive()) {
            ByteArrayOutputStream processed = new ByteArrayOutputStream();
            ByteBuffer input = ByteBuffer.allocate(4096);
            for (int offset = 0; offset < bytes.length; ) {
                // After compact, the space left is the capacity minus any carried partial frame.
                // For example, 2 carried bytes leave 4094 for new data.
                int length = Math.min(input.remaining(), bytes.length - offset);
                input.put(bytes, offset, length);
                offset += length;
                // flip limits the buffer to the carried and new bytes so queueInput sees only
                // filled data.
                input.flip();
                processor.queueInput(input);
                ByteBuffer chunk = processor.getOutput();
                // The output is copied out at once because the base class reuses the same buffer
                // in the next replaceOutputBuffer call.
                byte[] chunkBytes = new byte[chunk.remaining()];
                chunk.get(chunkBytes);
                processed.write(chunkBytes);
                // A partial frame left in the input goes into the next call.
                input.compact();
            }
            output = processed.toByteArray();
        }
        AudioSystem.write(
                new AudioInputStream(
                        new ByteArrayInputStream(output), format, output.length / format.getFrameSize()),
                AudioFileFormat.Type.WAVE,
                new File(args[1]));
    }

    private static int encoding(AudioFormat format) {
        // Unmatched formats give negative numbers, such as -8 or -24. These can never equal the
        // positive 16-bit or float constants.
        int bits = format.getSampleSizeInBits();
        if (format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED && bits == 16) {
            return C.ENCODING_PCM_16BIT;
        }
        if (format.getEncoding() == AudioFormat.Encoding.PCM_FLOAT && bits == 32) {
            return C.ENCODING_PCM_FLOAT;
        }
        // Any other format gets a number of its own, which the processor declines.
        return -bits;
    }
}
