package gaia.aec;

import java.util.Arrays;

/**
 * Adaptive stage of the echo canceller: a partitioned-block frequency-domain adaptive filter
 * (overlap-save). Each call takes one block of {@code frame} samples; the filter spans
 * {@code tail} samples in partitions of one block each. The step is normalised per frequency
 * bin by the reference power over the whole tail, and the weights learn from the error;
 * each partition's taps are cut back to one block in turn.
 *
 * <p>Spectra use {@link Fft}'s packed layout at twice the block length.
 */
final class AdaptiveFilter {

    /** Step size of the normalised update. */
    private static final float STEP = 0.5F;
    /** Smoothing of the block powers behind {@link #isAdapted()} and the residual estimate. */
    private static final float SMOOTH = 0.9F;
    /** Far-end blocks quieter than this (mean square, 16-bit units) neither learn nor count. */
    private static final float ACTIVE_FAR = 1F;
    /** Adapted: the output is at least 6 dB below the microphone while the far end plays. */
    private static final float ADAPTED_RATIO = 4F;
    private static final int ADAPTED_MIN_BLOCKS = 10;

    private final int block;
    private final int size;
    private final int partitions;
    private final Fft fft;

    /** The last two far-end blocks, older first. */
    private final float[] farWindow;
    /** Far-end spectra of the last {@code partitions} blocks; {@code newest} is the current one. */
    private final float[][] farSpectra;
    private int newest;
    /** The partition whose taps were last cut back to one block. */
    private int constrained;
    /** Per partition, the spectrum of its block of taps. */
    private final float[][] weights;
    /** Per bin, the far-end power summed over the tail. */
    private final float[] power;

    private final float[] echoSpectrum;
    private final float[] errorSpectrum;
    private final float[] gradient;
    private final float[] scratch;
    /** This block's echo estimate, read by the residual suppressor. */
    final float[] echo;

    private float nearLevel;
    private float errorLevel;
    /** Share of the echo estimate's power still left in the output. */
    private float leak = 1F;
    private int activeBlocks;

    AdaptiveFilter(int frame, int tail, int rate) {
        this.block = frame;
        this.size = frame * 2;
        this.partitions = (tail + frame - 1) / frame;
        this.fft = new Fft(size);
        this.farWindow = new float[size];
        this.farSpectra = new float[partitions][size];
        this.weights = new float[partitions][size];
        this.power = new float[block + 1];
        this.echoSpectrum = new float[size];
        this.errorSpectrum = new float[size];
        this.gradient = new float[size];
        this.scratch = new float[size];
        this.echo = new float[block];
    }

    /** out = near minus the echo of far that the filter has learned; then learns from out. */
    void cancel(float[] near, float[] far, float[] out) {
        System.arraycopy(farWindow, block, farWindow, 0, block);
        System.arraycopy(far, 0, farWindow, block, block);
        newest = (newest + 1) % partitions;
        fft.forward(farWindow, farSpectra[newest]);

        // Echo estimate: the last block of the circular convolution is the linear one.
        Arrays.fill(echoSpectrum, 0F);
        for (int p = 0; p < partitions; p++) {
            multiplyAdd(farSpectra[delayed(p)], weights[p], echoSpectrum, false);
        }
        fft.inverse(echoSpectrum, scratch);
        System.arraycopy(scratch, block, echo, 0, block);

        float farPower = 0F;
        float nearPower = 0F;
        float errorPower = 0F;
        float echoPower = 0F;
        for (int i = 0; i < block; i++) {
            out[i] = near[i] - echo[i];
            farPower += far[i] * far[i];
            nearPower += near[i] * near[i];
            errorPower += out[i] * out[i];
            echoPower += echo[i] * echo[i];
        }
        if (farPower / block < ACTIVE_FAR) {
            return;
        }
        activeBlocks++;
        nearLevel = SMOOTH * nearLevel + (1 - SMOOTH) * nearPower;
        errorLevel = SMOOTH * errorLevel + (1 - SMOOTH) * errorPower;
        // Only blocks that the echo dominates tell how much of it is left; near-end speech would
        // read as residual.
        if (errorPower < echoPower) {
            leak = SMOOTH * leak + (1 - SMOOTH) * errorPower / echoPower;
        }
        learn(out);
    }

    private void learn(float[] error) {
        Arrays.fill(scratch, 0, block, 0F);
        System.arraycopy(error, 0, scratch, block, block);
        fft.forward(scratch, errorSpectrum);

        Arrays.fill(power, 0F);
        for (float[] spectrum : farSpectra) {
            for (int k = 0; k <= block; k++) {
                power[k] += binPower(spectrum, k);
            }
        }
        float mean = 0F;
        for (float each : power) {
            mean += each;
        }
        float floor = 1e-3F * mean / power.length + 1e-12F;

        for (int p = 0; p < partitions; p++) {
            // Gradient of this partition: conj(far) x error, normalised per bin.
            Arrays.fill(gradient, 0F);
            multiplyAdd(farSpectra[delayed(p)], errorSpectrum, gradient, true);
            gradient[0] *= STEP / (power[0] + floor);
            gradient[size - 1] *= STEP / (power[block] + floor);
            for (int k = 1; k < block; k++) {
                float scale = STEP / (power[k] + floor);
                gradient[2 * k - 1] *= scale;
                gradient[2 * k] *= scale;
            }
            float[] w = weights[p];
            for (int i = 0; i < size; i++) {
                w[i] += gradient[i];
            }
        }
        // Keep each partition's taps to one block, so that the convolution stays linear. This
        // costs two transforms, so one partition a block takes its turn.
        constrained = (constrained + 1) % partitions;
        fft.inverse(weights[constrained], scratch);
        Arrays.fill(scratch, block, size, 0F);
        fft.forward(scratch, weights[constrained]);
    }

    /** Whether the filter has adapted: it takes at least 6 dB off the echo while the far end plays. */
    boolean isAdapted() {
        return activeBlocks >= ADAPTED_MIN_BLOCKS && errorLevel * ADAPTED_RATIO < nearLevel;
    }

    /** Loudness of the learned echo path relative to the reference: the root of the taps' energy. */
    float echoPathGain() {
        double energy = 0;
        for (float[] w : weights) {
            for (int k = 0; k <= block; k++) {
                // Bins other than 0 and Nyquist stand for their mirror too.
                energy += (k == 0 || k == block ? 1 : 2) * binPower(w, k);
            }
        }
        return (float) Math.sqrt(energy / size);
    }

    /** Forgets everything learned. */
    void reset() {
        Arrays.fill(farWindow, 0F);
        for (int p = 0; p < partitions; p++) {
            Arrays.fill(farSpectra[p], 0F);
            Arrays.fill(weights[p], 0F);
        }
        Arrays.fill(echo, 0F);
        newest = 0;
        constrained = 0;
        nearLevel = 0F;
        errorLevel = 0F;
        leak = 1F;
        activeBlocks = 0;
    }

    /** Share of the echo estimate's power that is still left in the output, at most 1. */
    float residualRatio() {
        return leak;
    }

    private int delayed(int p) {
        return (newest - p + partitions) % partitions;
    }

    private float binPower(float[] spectrum, int k) {
        if (k == 0) {
            return spectrum[0] * spectrum[0];
        }
        if (k == block) {
            return spectrum[size - 1] * spectrum[size - 1];
        }
        float re = spectrum[2 * k - 1];
        float im = spectrum[2 * k];
        return re * re + im * im;
    }

    /** out += a x b per bin, with a conjugated when asked. */
    private void multiplyAdd(float[] a, float[] b, float[] out, boolean conjugate) {
        out[0] += a[0] * b[0];
        out[size - 1] += a[size - 1] * b[size - 1];
        float sign = conjugate ? -1F : 1F;
        for (int k = 1; k < block; k++) {
            float ar = a[2 * k - 1];
            float ai = sign * a[2 * k];
            float br = b[2 * k - 1];
            float bi = b[2 * k];
            out[2 * k - 1] += ar * br - ai * bi;
            out[2 * k] += ar * bi + ai * br;
        }
    }
}
