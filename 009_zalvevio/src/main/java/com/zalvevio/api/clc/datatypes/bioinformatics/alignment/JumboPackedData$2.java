/*
 * Regroups a stream of boolean arrays of any lengths into arrays of exactly val$sectionLength
 * elements, skipping empty source arrays, so only the final section can be shorter. The
 * constructor buffers the first non-empty source array in unfinished, and finished marks its first
 * unconsumed index. collect() drains that buffer across as many source arrays as needed, and
 * hasNext() stays true while a buffer remains.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class JumboPackedData$2 implements Iterator<boolean[]> {

    boolean[] unfinished;
    int finished;
    final Iterator val$source;
    final int val$sectionLength;

    JumboPackedData$2(Iterator val$source, int val$sectionLength) {
        this.val$source = val$source;
        this.val$sectionLength = val$sectionLength;
        unfinished = getNextNonEmpty();
        finished = 0;
    }

    private boolean[] getNextNonEmpty() {
        while (val$source.hasNext()) {
            final boolean[] s = (boolean[]) val$source.next();
            if (0 < s.length) return s;
        }
        return null;
    }

    /**
     * this method is called only when the buffered line is known to be non-empty
     */
    private boolean[] collect() {
        boolean[] bag = new boolean[val$sectionLength];

        int o = 0;
        while (o < val$sectionLength) {
            // The source ran dry in mid-section, so the loop stops with o below the section
            // length.
            if (unfinished == null) break;

            // Takes whichever is smaller: the room left in the section or what is left of the
            // buffer. With section length 4 and sources of 3 and 5, the first section takes 3 and
            // then 1 (finished becomes 1), and the second section takes the remaining 4.
            final int l = Math.min(val$sectionLength - o, unfinished.length - finished);
            System.arraycopy(unfinished, finished, bag, o, l);

            o += l;
            finished += l;
            if (finished == unfinished.length) {
                finished = 0;
                unfinished = getNextNonEmpty();
            }

        }

        // the source ran out before the section was full: trim to what was collected
        if (o < val$sectionLength) {
            boolean[] leaner = new boolean[o];
            System.arraycopy(bag, 0, leaner, 0, o);
            bag = leaner;
        }
        return bag;
    }

    public boolean hasNext() {
        return unfinished != null;
    }

    public boolean[] next() {
        if (unfinished == null) throw new NoSuchElementException();
        else return collect();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
