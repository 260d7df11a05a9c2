package com.zalvevio.genomics.base.io.smallrna;

import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;

/**
 * API for a CasBuilder used to annotate a file, not map
 */

public interface SmallRnaAnnotateCasBuilder extends CasBuilder {

    /**
     * Number of reads that this builder annotated and flagged as mapped.
     */
    public int getMappedCount();
}
