/*
 * A named input with IndexedCounts distributions for before and after trimming.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

public interface TrimInputObject {
    public IndexedCounts getPreDist();

    public IndexedCounts getPostDist();

    public String getName();
}
