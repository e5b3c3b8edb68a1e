/*
 * Computes forward and inverse discrete Fourier transforms of real signals of one fixed even
 * length whose only prime factors are 2, 3 and 5. The constructor tabulates twiddle factors,
 * splits the size into radices and allocates one scratch pair per recursion level. forward and
 * inverse load real data into complex working arrays, run the recursive decimation-in-time
 * transform and pack or unpack the half spectrum. The working arrays are shared fields, so one
 * instance must not run two transforms at the same time.
 */
package gaia.aec;

import java.util.Arrays;

/**
 * Minimal mixed-radix Cooley-Tukey FFT (radices 2/3/5) for real signals in a
 * packed layout. Sizes must be even and have no prime factors other than 2, 3
 * and 5; other sizes fail fast in the constructor. All working memory is
 * allocated at construction.
 */
public final class Fft {

    private final int size;
    /**
     * cos[k] and sin[k] hold the real and imaginary parts of exp(-2πik/N), the forward twiddle for
     * index k; inverse transforms negate sin.
     */
    private final float[] cos;
    private final float[] sin;
    /**
     * Radices in the order the recursion levels use them; for example 960 gives 2,2,2,2,2,2,3,5.
     */
    private final int[] factors;
    /**
     * stageRe[s] and stageIm[s] receive the sub-transform outputs at level s, each sized N divided
     * by the product of the first s radices.
     */
    private final float[][] stageRe;
    private final float[][] stageIm;
    // Working arrays, reused by every transform.
    private final float[] inRe;
    private final float[] inIm;
    private final float[] outRe;
    private final float[] outIm;

    public Fft(int size) {
        // The packed layout stores the Nyquist bin at [N-1], and that bin exists only for even N.
        if (size < 2 || (size & 1) != 0) {
            throw new IllegalArgumentException("N must be even and >= 2: " + size);
        }
        this.size = size;
        this.cos = new float[size];
        this.sin = new float[size];
        for (int k = 0; k < size; k++) {
            double ang = -2.0 * Math.PI * k / size;
            cos[k] = (float) Math.cos(ang);
            sin[k] = (float) Math.sin(ang);
        }

        // 32 slots are enough because every radix is at least 2, so an int has fewer than 32
        // factors.
        int[] fac = new int[32];
        int count = 0;
        for (int rem = size; rem > 1; ) {
            // 2 is tried first, so all factors of 2 come before any 3 or 5; for 960, rem goes 480,
            // 240, 120, 60, 30, 15, 5, 1.
            int radix = (rem % 2 == 0) ? 2 : (rem % 3 == 0) ? 3 : (rem % 5 == 0) ? 5 : -1;
            if (radix < 0) {
                throw new IllegalArgumentException("N must only have factors 2, 3, 5: " + size);
            }
            fac[count++] = radix;
            rem /= radix;
        }
        this.factors = Arrays.copyOf(fac, count);

        this.stageRe = new float[count + 1][];
        this.stageIm = new float[count + 1][];
        int len = size;
        for (int s = 0; s <= count; s++) {
            stageRe[s] = new float[len];
            stageIm[s] = new float[len];
            if (s < count) {
                len /= factors[s];
            }
        }
        this.inRe = new float[size];
        this.inIm = new float[size];
        this.outRe = new float[size];
        this.outIm = new float[size];
    }

    public int size() {
        return size;
    }

    /**
     * Forward transform of N real samples into the packed layout: bin 0 in
     * [0], bin k >= 1 as re/im at [2k-1]/[2k], the Nyquist bin at [N-1].
     * The result is scaled by 1/N.
     */
    public void forward(float[] input, float[] output) {
        for (int k = 0; k < size; k++) {
            inRe[k] = input[k];
            inIm[k] = 0F;
        }
        transform(inRe, inIm, 0, 1, size, 0, outRe, outIm, 0, false);
        float scale = 1F / size;
        // Bin 0 and the Nyquist bin of a real input have no imaginary part, so storing only their
        // real parts fits N/2+1 bins in N floats.
        output[0] = outRe[0] * scale;
        int half = size / 2;
        for (int k = 1; k < half; k++) {
            output[2 * k - 1] = outRe[k] * scale;
            output[2 * k] = outIm[k] * scale;
        }
        output[size - 1] = outRe[half] * scale;
    }

    /** Inverse transform from the packed layout back to N real samples,
     * unscaled. */
    public void inverse(float[] input, float[] output) {
        int half = size / 2;
        inRe[0] = input[0];
        inIm[0] = 0F;
        for (int k = 1; k < half; k++) {
            float re = input[2 * k - 1];
            float im = input[2 * k];
            inRe[k] = re;
            inIm[k] = im;
            // Hermitian mirror keeps the spectrum real-valued
            inRe[size - k] = re;
            inIm[size - k] = -im;
        }
        // The Nyquist bin gets a zero imaginary part, matching how forward packed it.
        inRe[half] = input[size - 1];
        inIm[half] = 0F;
        transform(inRe, inIm, 0, 1, size, 0, outRe, outIm, 0, true);
        // Only the real part is copied, since a Hermitian spectrum gives a real signal up to
        // rounding; no 1/N is applied because forward already scaled.
        System.arraycopy(outRe, 0, output, 0, size);
    }

    /**
     * Recursion: the n inputs at off, off+stride, and so on are split into radix interleaved
     * subsequences of length m. Each subsequence is transformed into subRe/subIm at r*m, and the
     * results are then combined with twiddles into dre/dim from outOff.
     */
    private void transform(float[] re, float[] im, int off, int stride, int n,
                           int lvl, float[] dre, float[] dim, int outOff, boolean inverse) {
        if (n == 1) {
            dre[outOff] = re[off];
            dim[outOff] = im[off];
            return;
        }
        int radix = factors[lvl];
        int m = n / radix;
        float[] subRe = stageRe[lvl];
        float[] subIm = stageIm[lvl];
        for (int r = 0; r < radix; r++) {
            transform(re, im, off + r * stride, stride * radix, m, lvl + 1,
                    subRe, subIm, r * m, inverse);
        }
        // step maps this level's twiddle exp(-2πik/n) onto the size-N table; for N=960 at level 1,
        // n=480 and step is 2.
        int step = size / n;
        if (radix == 2) {
            // Butterfly: output k is A + W^k·B and output k+m is A − W^k·B, because W^(k+m) =
            // −W^k.
            for (int k = 0; k < m; k++) {
                int tw = step * k;
                float wr = cos[tw];
                float wi = inverse ? -sin[tw] : sin[tw];
                float ar = subRe[k];
                float ai = subIm[k];
                float br = subRe[m + k];
                float bi = subIm[m + k];
                float tr = br * wr - bi * wi;
                float ti = br * wi + bi * wr;
                dre[outOff + k] = ar + tr;
                dim[outOff + k] = ai + ti;
                dre[outOff + k + m] = ar - tr;
                dim[outOff + k + m] = ai - ti;
            }
            return;
        }
        // Odd radix: direct DFT across the radix sub-transforms.
        int rowStep = size / radix;
        for (int j = 0; j < m; j++) {
            for (int p = 0; p < radix; p++) {
                float sr = 0F;
                float si = 0F;
                for (int q = 0; q < radix; q++) {
                    int idx = (step * q * j + rowStep * ((q * p) % radix)) % size;
                    float wr = cos[idx];
                    float wi = inverse ? -sin[idx] : sin[idx];
                    float br = subRe[q * m + j];
                    float bi = subIm[q * m + j];
                    sr += br * wr - bi * wi;
                    si += br * wi + bi * wr;
                }
                dre[outOff + j + p * m] = sr;
                dim[outOff + j + p * m] = si;
            }
        }
    }
}
