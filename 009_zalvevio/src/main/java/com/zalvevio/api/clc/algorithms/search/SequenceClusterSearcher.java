/*
 * Extends Searcher so a SequenceCluster can be set as the data to search, and exposes a
 * SequenceLocator through a getter.
 */
package com.zalvevio.api.clc.algorithms.search;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

public interface SequenceClusterSearcher extends Searcher
{

	public void setSequenceCluster(SequenceCluster sequenceCluster);

	public SequenceLocator getSequenceLocator();

}
