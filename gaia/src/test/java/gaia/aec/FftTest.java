/*
 * Checks Fft's round trip, its packed spectrum layout and 1/n scaling, and which sizes it accepts.
 */
package gaia.aec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Random;

import org.junit.jupiter.api.Test;

class FftTest {

    @Test
    void inverseUndoesForward() {
        // Sizes 960, 1920 and 30 all pass, so even sizes built from the factors 2, 3 and 5 are
        // accepted.
        for (int n : new int[] {960, 1920, 30}) {
            Fft fft = new Fft(n);
            Random random = new Random(n);
            float[] signal = new float[n];
            for (int i = 0; i < n; i++) {
                signal[i] = (float) random.nextGaussian() * 1000F;
            }
            float[] spectrum = new float[n];
            float[] back = new float[n];
            fft.forward(signal, spectrum);
            fft.inverse(spectrum, back);
            assertArrayEquals(signal, back, 0.05F, "size " + n);
        }
    }

    @Test
    void cosineLandsInItsBinScaledByOneOverN() {
        int n = 960;
        Fft fft = new Fft(n);
        float[] signal = new float[n];
        for (int i = 0; i < n; i++) {
            // A cosine at bin 5, a constant 0.25, and 0.5·cos(πi), which flips sign each sample
            // and so sits at the Nyquist bin.
            signal[i] = (float) (Math.cos(2 * Math.PI * 5 * i / n) + 0.25 + 0.5 * Math.cos(Math.PI * i));
        }
        float[] spectrum = new float[n];
        fft.forward(signal, spectrum);
        float[] expected = new float[n];
        // Forward scales by 1/n: the constant stays 0.25, the unit cosine splits into 0.5 in bin
        // 5's real slot 2k-1 = 9 and 0.5 in its mirror, and Nyquist lands in the last slot.
        expected[0] = 0.25F;
        expected[2 * 5 - 1] = 0.5F;
        expected[n - 1] = 0.5F;
        assertArrayEquals(expected, spectrum, 1e-4F);
    }

    @Test
    void refusesOddSizesAndOtherPrimes() {
        assertThrows(IllegalArgumentException.class, () -> new Fft(15));
        // 15 is odd and 14 has the factor 7, so both are refused, as is 0.
        assertThrows(IllegalArgumentException.class, () -> new Fft(14));
        assertThrows(IllegalArgumentException.class, () -> new Fft(0));
        assertEquals(1920, new Fft(1920).size());
    }
}
