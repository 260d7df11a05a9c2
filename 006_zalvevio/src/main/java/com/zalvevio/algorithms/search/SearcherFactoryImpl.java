/*
 * Supplies the concrete searchers behind the SearcherFactory abstraction; each getter builds a new
 * instance, so two callers never share resume points or cached match tables.
 */
package com.zalvevio.algorithms.search;

import com.zalvevio.api.clc.algorithms.search.AlignmentSearcher;
import com.zalvevio.api.clc.algorithms.search.SearcherFactory;
import com.zalvevio.api.clc.algorithms.search.SequenceClusterSearcher;
import com.zalvevio.api.clc.algorithms.search.SequenceListSearcher;
import com.zalvevio.api.clc.algorithms.search.SequenceSearcher;

/**
 * The alignment, list and cluster searchers returned here still need their container set before
 * the first search, since their indexer starts out null.
 */
public class SearcherFactoryImpl extends SearcherFactory {
    public SequenceSearcher getSimpleSequenceSearcher() {
        return new SimpleSequenceSearcher();
    }

    public AlignmentSearcher getSimpleAlignmentSearcher() {
        return new SimpleAlignmentSearcher();
    }

    public SequenceListSearcher getSimpleSequenceListSearcher() {
        return new SimpleSequenceListSearcher();
    }

    public SequenceClusterSearcher getSimpleSequenceClusterSearcher() {
        return new SimpleSequenceClusterSearcher();
    }

}
