package com.zalvevio.genomics.base.algo.extractoverlappingreads;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Defines a session that produces a result of type T, and the builder contract used to make it:
 * tracklets are opened by chromosome index, matches are added with their read group, then the
 * builder is finished or cleaned up.
 */
public interface ExtractReadsSession<T> {
    public T finish() throws InterruptedException;

    public interface ExtractReadBuilder<T> extends Cleanupable {
        void startTracklet(int chrIndex);

        void endTracklet() throws InterruptedException;

        void addMatch(ScatteredLocalAlignment match, ReadGroup readGroup);

        T finish();
    }
}
