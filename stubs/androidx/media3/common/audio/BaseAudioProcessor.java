// Stands in for AndroidX Media3's BaseAudioProcessor, which no registry here serves: only the
// members that AudioFlowAudioProcessor and the pipeline's part use.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseAudioProcessor implements AudioProcessor {
    private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0);

    // Takes the configured format at flush.
    protected AudioFormat inputAudioFormat = AudioFormat.NOT_SET;
    private AudioFormat pendingInputFormat = AudioFormat.NOT_SET;
    private AudioFormat pendingOutputFormat = AudioFormat.NOT_SET;
    private ByteBuffer buffer = EMPTY_BUFFER;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;

    @Override
    public final AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        pendingInputFormat = inputAudioFormat;
        pendingOutputFormat = onConfigure(inputAudioFormat);
        return pendingOutputFormat;
    }

    @Override
    public boolean isActive() {
        return pendingOutputFormat != AudioFormat.NOT_SET;
    }

    @Override
    public ByteBuffer getOutput() {
        ByteBuffer output = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return output;
    }

    /**
     * Unlike Media3's BaseAudioProcessor, whose flush also records the pending output format and
     * clears the input-ended flag, this stub's flush only empties the output and takes the pending
     * input format.
     */
    @Override
    public final void flush() {
        outputBuffer = EMPTY_BUFFER;
        inputAudioFormat = pendingInputFormat;
        onFlush();
    }

    // getOutput hands this buffer out once.
    protected final ByteBuffer replaceOutputBuffer(int size) {
        if (buffer.capacity() < size) {
            buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        } else {
            buffer.clear();
        }
        outputBuffer = buffer;
        return buffer;
    }

    protected abstract AudioFormat onConfigure(AudioFormat inputAudioFormat)
            throws UnhandledAudioFormatException;

    protected abstract void onFlush();
}
