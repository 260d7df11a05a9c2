/*
 * Extends Searcher so a SequenceList can be set and a sequence number read.
 */
package com.zalvevio.api.clc.algorithms.search;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

public interface SequenceListSearcher extends Searcher
{

	public void setSequenceList(SequenceList sequenceList);

	public int getSequenceNumber();

}
