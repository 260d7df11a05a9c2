/*
 * Receives callbacks from a RecordSource: start, each read group, each FastqRecord, and end.
 */
package com.zalvevio.genomics.base;

public interface ReadListener {
    void onStart();

    void onReadGroup(ReadGroupSequence readGroupSequence);

    void onRecord(FastqRecord record);

    void onEnd();
}
