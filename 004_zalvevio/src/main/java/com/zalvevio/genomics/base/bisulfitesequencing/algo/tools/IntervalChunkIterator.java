/*
 * Splits the range from 0 to end into consecutive intervals of length step, the last one cut off
 * at end. For example, step 10 and end 25 yield (0,10), (10,20), (20,25). The iterator holds no
 * resources, so cleanup does nothing.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;

import java.util.NoSuchElementException;

public final class IntervalChunkIterator implements IntervalIterator {

    private final int step, end;
    private int cursor;

    public IntervalChunkIterator(int step, int end) {
        this.step = step;
        this.end = end;
        this.cursor = 0;
    }

    @Override public boolean hasNext() {
        return cursor < end;
    }

    @Override public Interval next() {
        if (! hasNext()) throw new NoSuchElementException();
        int start = cursor;
        cursor += step;
        // Clamping keeps the last interval from reaching past end.
        int min = Math.min(cursor, end);
        return new SimpleInterval(start, min);
    }

    @Override
    public void cleanup() {
        // do nothing
    }

    @Override public void remove () {
        throw new UnsupportedOperationException();
    }

    private double lastProgress = 0.0;
    @Override public synchronized double getProgress() {
        // In the example above, progress reads 0.4 after the first interval and 1.0 once cursor
        // passes end.
        final double progress = hasNext() ? (double) cursor / end : 1.0;
        // The check runs only with assertions enabled, and it demands strictly rising progress, so
        // two calls with no next() between them throw AssertionError.
        assert setProgress(progress);
        return progress;
    }

    private boolean setProgress(double progress) {
        if (0.0 <= progress && progress <= 1.0 && progress > lastProgress) {
            lastProgress = progress;
        } else {
            throw new AssertionError("illegal progress " + progress + " (old " + lastProgress + ")");
        }
        return true;
    }

}
