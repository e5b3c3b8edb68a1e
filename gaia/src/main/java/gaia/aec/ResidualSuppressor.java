package gaia.aec;

import java.util.Arrays;

/**
 * Residual echo suppressor: after the adaptive stage, lowers per frequency bin what is left
 * of the echo. The residual is judged from the adaptive stage's echo estimate, scaled by the
 * share of it that stage still leaves in its output.
 */
final class ResidualSuppressor {

    /** How strongly the estimated residual counts against the output. */
    private static final float WEIGHT = 2F;
    /** The most a bin is lowered: -20 dB. */
    private static final float FLOOR = 0.1F;
    /** Smoothing of the per-bin powers across frames. */
    private static final float SMOOTH = 0.5F;

    private final int frame;
    private final Fft fft;
    private final float[] spectrum;
    private final float[] echoSpectrum;
    private final float[] outputPower;
    private final float[] residualPower;

    ResidualSuppressor(int frame) {
        this.frame = frame;
        this.fft = new Fft(frame);
        this.spectrum = new float[frame];
        this.echoSpectrum = new float[frame];
        this.outputPower = new float[frame / 2 + 1];
        this.residualPower = new float[frame / 2 + 1];
    }

    /** Lowers in place what the adaptive stage left of the echo in {@code echoFree}. */
    void suppress(AdaptiveFilter stage, float[] echoFree) {
        fft.forward(echoFree, spectrum);
        fft.forward(stage.echo, echoSpectrum);
        float leak = stage.residualRatio();
        int half = frame / 2;
        for (int k = 0; k <= half; k++) {
            float output = power(spectrum, k);
            float residual = leak * power(echoSpectrum, k);
            outputPower[k] = SMOOTH * outputPower[k] + (1 - SMOOTH) * output;
            residualPower[k] = SMOOTH * residualPower[k] + (1 - SMOOTH) * residual;
            float sum = outputPower[k] + WEIGHT * residualPower[k];
            float gain = sum <= 0F ? 1F : Math.max(FLOOR, outputPower[k] / sum);
            scale(spectrum, k, gain);
        }
        fft.inverse(spectrum, echoFree);
    }

    /** Forgets the smoothed powers. */
    void reset() {
        Arrays.fill(outputPower, 0F);
        Arrays.fill(residualPower, 0F);
    }

    private float power(float[] s, int k) {
        if (k == 0) {
            return s[0] * s[0];
        }
        if (k == frame / 2) {
            return s[frame - 1] * s[frame - 1];
        }
        return s[2 * k - 1] * s[2 * k - 1] + s[2 * k] * s[2 * k];
    }

    private void scale(float[] s, int k, float gain) {
        if (k == 0) {
            s[0] *= gain;
        } else if (k == frame / 2) {
            s[frame - 1] *= gain;
        } else {
            s[2 * k - 1] *= gain;
            s[2 * k] *= gain;
        }
    }
}
