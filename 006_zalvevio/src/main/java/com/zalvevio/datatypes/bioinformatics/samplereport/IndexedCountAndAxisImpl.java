/*
 * Pairs a list of indexed counts with the indexed axis they are plotted against.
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
     * Both values are stored as given; the list is not copied.
     */
    public IndexedCountAndAxisImpl(List<IndexedCounts> indexedCounts, IndexedAxis indexedAxis) {
        this.indexedAxis = indexedAxis;
        this.indexedCounts = indexedCounts;
    }

    public List<IndexedCounts> getIndexedCounts() {
        return indexedCounts;
    }

    public IndexedAxis getIndexedAxis() {
        return indexedAxis;
    }
}
