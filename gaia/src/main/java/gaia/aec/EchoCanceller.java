package gaia.aec;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

/**
 * Acoustic echo canceller for the microphone. Every frame about to be played
 * is summed into a far-end buffer ({@link #feedFarEnd}); each captured
 * microphone frame is then cancelled in place against that buffer
 * ({@link #process}), optionally followed by a residual echo suppressor.
 */
public final class EchoCanceller {

    /** All audio crosses the canceller in the engine's canonical frame shape. */
    public static final int RATE = 48000;
    /**
     * 960 samples at 48 kHz is one 20 ms frame.
     */
    public static final int FRAME = 960;

    /** Tail length the adaptive stage models: 700 ms. */
    public static final int TAIL = RATE * 7 / 10;

    /** Resync thresholds: a drift beyond SOFT_DRIFT for SOFT_DRIFT_LIMIT
     * consecutive frames re-anchors the reference position to the clock; a
     * drift beyond HARD_DRIFT re-anchors it at once. */
    private static final int SOFT_DRIFT = FRAME * 2;
    /**
     * Ten consecutive frames is 200 ms of sustained drift beyond 1920 samples (40 ms).
     */
    private static final int SOFT_DRIFT_LIMIT = 10;
    /**
     * 25 frames is 24000 samples, 500 ms.
     */
    private static final int HARD_DRIFT = FRAME * 25;

    /** The shared pipeline. */
    private static final EchoCanceller INSTANCE = new EchoCanceller(System::nanoTime);

    private final LongSupplier clock;
    private final long startNanos;
    /**
     * 192000 samples (4 s), which comfortably covers the 34560-sample window (TAIL + FRAME) that
     * process checks for silence.
     */
    private final RingBuffer farBuffer = new RingBuffer(RATE * 4);
    private final AdaptiveFilter canceller = new AdaptiveFilter(FRAME, TAIL, RATE);
    private final ResidualSuppressor suppressor = new ResidualSuppressor(FRAME);

    /**
     * Scratch frames reused on every call, so process must only run on one thread at a time.
     */
    private final float[] nearIn = new float[FRAME];
    private final float[] farRef = new float[FRAME];
    private final float[] echoFree = new float[FRAME];

    /** Volatile so flag changes made on other threads reach the audio thread
     * promptly. */
    private volatile boolean enabled = true;
    private volatile boolean suppressorEnabled = true;

    /**
     * MIN_VALUE means not yet anchored; the next process call anchors to the clock.
     */
    private long nextPos = Long.MIN_VALUE;
    private int driftCount;
    private int silentStreak;
    // Counters are plain fields written on the capture thread (process);
    // readers on other threads may see slightly stale values.
    private long processedFrames;
    private long cancelledFrames;
    private long skippedSilentFrames;
    private long refStarvedCount;

    private volatile long lastRefPosition;
    /** Observation hook: when set, every processed frame is handed over as
     * (far reference, near input) before cancellation mutates the near frame.
     * Null by default. */
    java.util.function.BiConsumer<float[], float[]> listener;
    private volatile long lastFarPosition;

    private long resyncCount;

    /** Per-source contribution state: each source is summed into the far-end
     * buffer at its own running position, which is re-anchored to the clock
     * when it is unset or has drifted too far. */
    private static final class SourceState {
        long nextPos = Long.MIN_VALUE;
        long lastSeen;
    }

    private final ConcurrentHashMap<Object, SourceState> sources = new ConcurrentHashMap<>();

    /** Per-source bookkeeping limits: a contribution differing from the
     * source's own position by more than MAX_SOURCE_GAP re-anchors it; sources
     * silent longer than STALE_NANOS are forgotten. */
    private static final int MAX_SOURCE_GAP = FRAME * 2;
    /**
     * 10 s in nanoseconds.
     */
    private static final long STALE_NANOS = 10_000_000_000L;

    public static EchoCanceller get() {
        return INSTANCE;
    }

    EchoCanceller(LongSupplier clock) {
        this.clock = clock;
        this.startNanos = clock.getAsLong();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSuppressorEnabled(boolean enabled) {
        this.suppressorEnabled = enabled;
    }

    public long framesProcessed() { return processedFrames; }
    public long resyncs() { return resyncCount; }

    /** Frames that actually ran through the canceller. */
    public long framesCancelled() { return cancelledFrames; }

    public long framesSkippedSilent() { return skippedSilentFrames; }

    /** Frames whose reference window reached past the far-end buffer's write
     * horizon. */
    public long refStarved() { return refStarvedCount; }

    /** Stream positions (in samples) of the last reference frame read and the
     * last far-end frame written. */
    public long lastRefPos() { return lastRefPosition; }

    public long lastFarPos() { return lastFarPosition; }

    /** The far-end buffer's write horizon. */
    public long farHighWater() {
        return farBuffer.end();
    }

    /** Learned echo-path loudness relative to the reference. */
    public float leakEstimate() { return canceller.echoPathGain(); }

    /** Whether the adaptive stage reports itself adapted. */
    public boolean isAdapted() {
        return canceller.isAdapted();
    }

    /**
     * Feeds one decoded audio frame that is about to be played, scaled by
     * {@code gain}; {@code offset} shifts its position by whole frames of its
     * own length.
     */
    public void feedFarEnd(Object source, short[] samples, float gain, int offset) {
        if (!enabled || samples == null || samples.length == 0 || gain <= 0) {
            return;
        }
        long now = clock.getAsLong();
        // Clock time in samples plus whole-frame offsets. For example, 1.5 s elapsed gives 72000,
        // and offset 2 with 960-sample frames adds 1920. Samples per millisecond keep the product
        // within a long for years of uptime.
        long pos = (now - startNanos) * (RATE / 1000) / 1_000_000 + (long) offset * samples.length;

        SourceState state = sources.computeIfAbsent(source, s -> new SourceState());
        long start;
        synchronized (state) {
            // Small jitter (at most 1920 samples) is ignored so consecutive frames of one source
            // stay back to back with no gaps or overlap. A larger jump re-anchors the source to
            // the clock.
            if (state.nextPos == Long.MIN_VALUE || Math.abs(pos - state.nextPos) > MAX_SOURCE_GAP) {
                state.nextPos = pos;
            }
            start = state.nextPos;
            state.nextPos += samples.length;
            state.lastSeen = now;
        }
        // Written outside the per-source lock; RingBuffer synchronises itself and sums this frame
        // with other sources.
        farBuffer.write(start, samples, gain, samples.length);
        lastFarPosition = start;

        // Periodically forget sources that have not contributed for a while.
        if ((processedFrames & 0xFF) == 0 && sources.size() > 1) {
            sources.entrySet().removeIf(e -> now - e.getValue().lastSeen > STALE_NANOS);
        }
    }

    /** Advances a source's position by {@code count} skipped frames so its
     * next contribution continues where it would have been. */
    public void sourceSkipped(Object source, int count) {
        SourceState state = sources.get(source);
        if (state != null && count > 0) {
            synchronized (state) {
                if (state.nextPos != Long.MIN_VALUE) {
                    // Advances by FRAME per skipped frame whatever the source's own frame length.
                    // An unanchored source stays unanchored.
                    state.nextPos += (long) count * FRAME;
                }
            }
        }
    }

    public void removeSource(Object source) {
        sources.remove(source);
    }

    /**
     * Cancels the frame captured from the microphone in place, before it
     * enters the mic pipeline.
     */
    public void process(short[] samples) {
        // Frames of any other length pass through unchanged.
        if (!enabled || samples == null || samples.length != FRAME) {
            return;
        }

        // Aim one frame back from the current clock position.
        long target = elapsedSamples() - FRAME;
        if (nextPos == Long.MIN_VALUE) {
            nextPos = target;
        } else {
            long drift = target - nextPos;
            // Beyond 24000 samples the position re-anchors at once. Between 1920 and 24000 it
            // waits for ten consecutive drifting frames, and any in-range frame resets that count.
            if (Math.abs(drift) > HARD_DRIFT) {
                nextPos = target;
                driftCount = 0;
                resyncCount++;
            } else if (Math.abs(drift) > SOFT_DRIFT) {
                if (++driftCount >= SOFT_DRIFT_LIMIT) {
                    nextPos = target;
                    driftCount = 0;
                    resyncCount++;
                }
            } else {
                driftCount = 0;
            }
        }
        // Right after anchoring, refPos equals the current clock position: (elapsed - 960) + 960.
        long refPos = nextPos + FRAME;
        lastRefPosition = refPos;
        nextPos += FRAME;
        processedFrames++;

        // Silence skip: after more than two consecutive frames whose whole
        // tail window is silent, the frame is left uncancelled.
        if (farBuffer.isSilent(refPos - TAIL, TAIL + FRAME)) {
            // The first two silent frames are still cancelled; from the third on, the frame is
            // left untouched and the suppressor is reset.
            if (++silentStreak > 2) {
                skippedSilentFrames++;
                suppressor.reset();
                return;
            }
        } else {
            silentStreak = 0;
        }

        // Counted only; the frame is still cancelled, with the unwritten part of the reference
        // read as zeros.
        if (refPos + FRAME > farBuffer.end()) {
            refStarvedCount++;
        }
        farBuffer.read(refPos, farRef, FRAME);
        for (int i = 0; i < FRAME; i++) {
            // Raw short values become floats without scaling, so the canceller works in 16-bit
            // sample units.
            nearIn[i] = samples[i];
        }
        // Both arrays are reused on the next frame, so a listener that keeps them must copy them.
        if (listener != null) {
            listener.accept(farRef, nearIn);
        }

        canceller.cancel(nearIn, farRef, echoFree);
        cancelledFrames++;
        if (suppressorEnabled) {
            suppressor.suppress(canceller, echoFree);
        }

        // Rounded and clamped to the short range; out-of-range results saturate instead of
        // wrapping.
        for (int i = 0; i < FRAME; i++) {
            float sample = echoFree[i];
            samples[i] = (short) (sample > Short.MAX_VALUE ? Short.MAX_VALUE
                    : sample < Short.MIN_VALUE ? Short.MIN_VALUE : Math.round(sample));
        }
    }

    /** Resets the adaptive stage and restarts drift anchoring from the clock. */
    void resetState() {
        // Sources, counters and silentStreak are kept; only the adaptive stage and drift anchoring
        // restart.
        canceller.reset();
        nextPos = Long.MIN_VALUE;
        driftCount = 0;
    }

    private long elapsedSamples() {
        return (clock.getAsLong() - startNanos) * (RATE / 1000) / 1_000_000;
    }
}
