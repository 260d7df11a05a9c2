/*
 * Receives each demultiplexed sequence one at a time as it is produced.
 */
package com.zalvevio.api.genomics.base.multiplex;

import com.zalvevio.api.clc.util.multiplexing.DemultiplexedSequence;

public interface MultiplexOutputHandler {
    public void demultiplexedSequence(DemultiplexedSequence sequence);
}
