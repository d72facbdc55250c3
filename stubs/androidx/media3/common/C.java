// Stands in for AndroidX Media3's C, which no registry here serves: only the encodings in use.
package androidx.media3.common;

public final class C {
    // Android's own AudioFormat values.
    public static final int ENCODING_PCM_16BIT = 2;
    public static final int ENCODING_PCM_FLOAT = 4;

    private C() {
    }
}
