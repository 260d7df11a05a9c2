/*
 * Feeds FastqRecords to a ReadListener, either limited to chosen components or complete.
 */
package com.zalvevio.genomics.base;

import java.util.Set;

public interface RecordSource {
    Set<FastqRecord.Component> getComponents();

    void read(Set<FastqRecord.Component> components, ReadListener listener);

    void readAll(ReadListener listener);
}
