/*
 * Pairs a list of indexed counts with the indexed axis they belong to. Both are fixed at
 * construction and returned by the getters as the same references.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.IndexedCountAndAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot.IndexedAxis;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

import java.util.List;

public class IndexedCountAndAxisImpl implements IndexedCountAndAxis {
    
    private List<IndexedCounts> indexedCounts;
    private IndexedAxis indexedAxis;
    
    /**
     * Neither argument is checked or copied, so null values or later changes to the list pass
     * straight through the getters.
     */
    public IndexedCountAndAxisImpl(List<IndexedCounts> indexedCounts, IndexedAxis indexedAxis) {
        this.indexedAxis = indexedAxis;
        this.indexedCounts = indexedCounts;
    }
    
    @Override
    public List<IndexedCounts> getIndexedCounts() {
        return this.indexedCounts;
    }
    
    @Override
    public IndexedAxis getIndexedAxis() {
        return this.indexedAxis;
    }
}
