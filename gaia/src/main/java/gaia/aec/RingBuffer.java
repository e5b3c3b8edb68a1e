package gaia.aec;

/**
 * Thread-safe ring of the far-end signal. Writers add frames at their stream
 * position, readers fetch contiguous blocks at a stream position; positions
 * outside the buffered range read as silence.
 */
public final class RingBuffer {

    private final float[] buf;
    private final int capacity;

    /** End (exclusive) of the furthest write, or MIN_VALUE while empty. */
    private long end = Long.MIN_VALUE;
    /** Lowest stream position still present in the ring. */
    private long floor = Long.MIN_VALUE;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        this.buf = new float[capacity];
    }

    /**
     * Adds a frame into the ring, mixing it with what is already there.
     * Positions older than the floor are dropped.
     */
    public synchronized void write(long pos, short[] samples, float gain, int len) {
        long stop = pos + len;
        // The first write anchors both end and floor at its own position.
        if (end == Long.MIN_VALUE) {
            end = pos;
            floor = pos;
        }
        if (stop > end) {
            // Only slots newly exposed past the old end are zeroed. After a jump longer than the
            // capacity, only the last capacity slots are cleared.
            long from = Math.max(end, stop - capacity);
            for (long k = from; k < stop; k++) {
                buf[Math.floorMod(k, capacity)] = 0F;
            }
            end = stop;
            // The floor only ever rises, so the ring never claims more than capacity samples.
            floor = Math.max(floor, end - capacity);
        }
        // Summing with += mixes overlapping writes from several sources. Parts older than the
        // floor are dropped.
        for (long k = Math.max(pos, floor); k < stop; k++) {
            buf[Math.floorMod(k, capacity)] += samples[(int) (k - pos)] * gain;
        }
    }

    /** Reads {@code count} samples starting at {@code from}, 0 outside the
     * buffered range. */
    public synchronized void read(long from, float[] out, int count) {
        for (int j = 0; j < count; j++) {
            long p = from + j;
            // Positions below the floor or at or past the end read as 0, including while the ring
            // is empty.
            out[j] = (end != Long.MIN_VALUE && p >= floor && p < end)
                    ? buf[Math.floorMod(p, capacity)] : 0F;
        }
    }

    /** Whether every buffered sample in the range is zero; true while empty. */
    public synchronized boolean isSilent(long from, int count) {
        if (end == Long.MIN_VALUE) {
            return true;
        }
        for (int j = 0; j < count; j++) {
            long p = from + j;
            // Positions outside the buffered range count as silent.
            if (p >= floor && p < end && buf[Math.floorMod(p, capacity)] != 0F) {
                return false;
            }
        }
        return true;
    }

    public synchronized long end() {
        return end;
    }
}
