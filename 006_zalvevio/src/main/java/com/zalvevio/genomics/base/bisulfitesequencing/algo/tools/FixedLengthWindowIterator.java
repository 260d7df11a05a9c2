package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;

import java.util.NoSuchElementException;

/**
 * Iterates intervals of fixed length starting at every non-negative multiple of the interval length. The last
 * interval may be shorter than the provided length, if the provided chromosome length is not divisible by the
 * provided interval length.
 */
public final class FixedLengthWindowIterator implements IntervalIterator {
    private final int intervalLength;
    private final int chromosomeLength;
    private int offset;

    /**
     * intervalLength must be positive; with zero, offset never advances and hasNext stays true.
     * Example: length 100 over 250 gives (0,100), (100,200), (200,250).
     */
    public FixedLengthWindowIterator(int intervalLength, int chromosomeLength) {
        this.intervalLength = intervalLength;
        this.chromosomeLength = chromosomeLength;
        offset = 0;
    }

    @Override
    public boolean hasNext() {
        return offset < chromosomeLength;
    }

    @Override
    public Interval next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int start = offset;
        offset += intervalLength;
        // Only the last window is clamped to the chromosome end.
        int end = Math.min(offset, chromosomeLength);
        return new SimpleInterval(start, end);
    }

    @Override
    public void cleanup() { }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private double lastProgress = 0;
    @Override
    public synchronized double getProgress() {
        // Reports 1.0 once exhausted, including for a chromosome of length zero.
        double progress = hasNext() ? offset / (double) chromosomeLength : 1.0;
        // With assertions enabled, every call must report more progress than the previous one.
        assert 0.0 <= progress && progress <= 1.0 && progress > lastProgress : "illegal progress " + progress + " (old " + lastProgress + ")";
        lastProgress = progress;
        return progress;
    }
}
