/*
 * Drives EchoCanceller with a simulated room: seeded noise is fed as the played far end, and each
 * microphone frame is that signal 2400 samples late at half level, plus optional near-end speech.
 * A manual clock moves 20 ms per frame, so timing and resyncs are the same on every run. The tests
 * measure how much echo energy is removed, that near-end speech survives, that the residual
 * suppressor adds attenuation, and how silence, other frame lengths and clock jumps are handled.
 */
package gaia.aec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class EchoCancellerTest {

    private static final int N = EchoCanceller.FRAME;
    private static final long FRAME_NANOS = 20_000_000L;
    /** The made-up echo path: 50 ms late, half as loud. */
    private static final int DELAY = 2400;
    private static final float GAIN = 0.5F;
    private static final int LEARN_FRAMES = 200;

    /** A canceller on a clock the test moves, one frame a step. */
    private static final class Rig {
        /**
         * Read by the canceller through its clock lambda; step sets it before each frame.
         */
        final long[] now = {0};
        final EchoCanceller aec = new EchoCanceller(() -> now[0]);
        final Object source = new Object();
        /**
         * 400 frames of seeded Gaussian noise, enough for 200 learning frames plus the measured
         * frames and the 50-frame jump in largeClockJumpResyncs.
         */
        final short[] far = noise(N * 400, 3000, 1);
        int frame;

        /** Plays the next far frame, then cancels the microphone frame: its echo plus {@code talk}. */
        short[] step(short[] talk) {
            now[0] = frame * FRAME_NANOS;
            short[] played = new short[N];
            System.arraycopy(far, frame * N, played, 0, N);
            aec.feedFarEnd(source, played, 1F, 0);
            // Built before frame++ so the echo uses the same frame index as the far samples just
            // fed.
            short[] mic = echo();
            for (int i = 0; talk != null && i < N; i++) {
                mic[i] += talk[i];
            }
            frame++;
            // process works in place, so mic is returned as the canceller's output.
            aec.process(mic);
            return mic;
        }

        /** The echo of the far end in the current frame. */
        short[] echo() {
            short[] mic = new short[N];
            for (int i = 0; i < N; i++) {
                int at = frame * N + i - DELAY;
                // Before the delay the echo is silent, so the first 2400 microphone samples are
                // zero; the float product is truncated to short.
                mic[i] = (short) (at >= 0 ? GAIN * far[at] : 0);
            }
            return mic;
        }

        Rig learn() {
            for (int f = 0; f < LEARN_FRAMES; f++) {
                step(null);
            }
            return this;
        }

        /** Echo energy into and out of the canceller over the next frames. */
        double[] echoInOut(int frames) {
            double[] inOut = new double[2];
            for (int f = 0; f < frames; f++) {
                // The echo is read before step moves the frame on, so both entries cover the same
                // frame.
                inOut[0] += energy(echo());
                inOut[1] += energy(step(null));
            }
            return inOut;
        }
    }

    private static short[] noise(int length, int amplitude, long seed) {
        Random random = new Random(seed);
        short[] out = new short[length];
        for (int i = 0; i < length; i++) {
            out[i] = (short) (random.nextGaussian() * amplitude);
        }
        return out;
    }

    private static double energy(short[] s) {
        double sum = 0;
        for (short v : s) {
            sum += (double) v * v;
        }
        return sum;
    }

    private static double db(double ratio) {
        return 10 * Math.log10(ratio);
    }

    @Test
    void learnsTheEchoPathAndRemovesItsEcho() {
        Rig rig = new Rig();
        // Only the adaptive stage acts here, so the reduction measured is its own.
        rig.aec.setSuppressorEnabled(false);
        assertFalse(rig.aec.isAdapted());
        rig.learn();
        double[] inOut = rig.echoInOut(25);
        // 10 dB means the output echo energy is at most a tenth of the input echo energy.
        assertTrue(db(inOut[0] / inOut[1]) >= 10, "echo lowered by " + db(inOut[0] / inOut[1]) + " dB");
        assertTrue(rig.aec.isAdapted());
        // Within 0.1 of the simulated path gain of 0.5.
        assertEquals(GAIN, rig.aec.leakEstimate(), 0.1);
        // Each of the 200 + 25 steps with far-end audio counts as cancelled.
        assertEquals(LEARN_FRAMES + 25, rig.aec.framesCancelled());
    }

    @Test
    void nearEndSpeechSurvives() {
        for (boolean suppressor : new boolean[] {false, true}) {
            Rig rig = new Rig();
            rig.aec.setSuppressorEnabled(suppressor);
            rig.learn();
            double talk = 0;
            double error = 0;
            for (int f = 0; f < 25; f++) {
                short[] speech = noise(N, 2000, 100 + f);
                short[] out = rig.step(speech);
                talk += energy(speech);
                for (int i = 0; i < N; i++) {
                    // The error holds both leftover echo and any change to the speech itself; 6 dB
                    // allows at most a quarter of the speech energy.
                    double wrong = out[i] - speech[i];
                    error += wrong * wrong;
                }
            }
            assertTrue(db(talk / error) >= 6, "suppressor " + suppressor + ": speech over error " + db(talk / error) + " dB");
        }
    }

    @Test
    void suppressorLowersTheResidualFurther() {
        Rig plain = new Rig();
        plain.aec.setSuppressorEnabled(false);
        Rig suppressed = new Rig();
        // Both rigs get the same seeded far signal, so only the suppressor setting differs; 3 dB
        // means the suppressed output keeps at most half the echo energy.
        double[] plainInOut = plain.learn().echoInOut(25);
        double[] suppressedInOut = suppressed.learn().echoInOut(25);
        assertTrue(db(plainInOut[1] / suppressedInOut[1]) >= 3,
                "suppressor took " + db(plainInOut[1] / suppressedInOut[1]) + " dB more");
    }

    @Test
    void silentFarEndIsSkippedFromTheThirdFrame() {
        long[] now = {0};
        EchoCanceller aec = new EchoCanceller(() -> now[0]);
        short[] last = null;
        // No far end is ever fed, so the microphone frames are pure noise.
        for (int f = 0; f < 3; f++) {
            now[0] = f * FRAME_NANOS;
            last = noise(N, 1000, f);
            aec.process(last);
        }
        assertEquals(2, aec.framesCancelled());
        assertEquals(1, aec.framesSkippedSilent());
        // The skipped third frame comes back exactly as it went in.
        assertArrayEquals(noise(N, 1000, 2), last);
    }

    @Test
    void framesOfOtherLengthsPassUntouched() {
        EchoCanceller aec = new Rig().learn().aec;
        long before = aec.framesProcessed();
        short[] half = noise(N / 2, 1000, 7);
        aec.process(half);
        assertArrayEquals(noise(N / 2, 1000, 7), half);
        // A half-length frame is neither changed nor counted as processed.
        assertEquals(before, aec.framesProcessed());
    }

    @Test
    void largeClockJumpResyncs() {
        Rig rig = new Rig();
        for (int f = 0; f < 5; f++) {
            rig.step(null);
        }
        assertEquals(0, rig.aec.resyncs());
        // Skipping 50 frames moves the clock by one second between two steps, which the canceller
        // counts as one resync.
        rig.frame += 50;
        rig.step(null);
        assertEquals(1, rig.aec.resyncs());
    }
}
