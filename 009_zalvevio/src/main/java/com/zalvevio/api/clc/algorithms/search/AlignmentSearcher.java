/*
 * Extends Searcher so an Alignment can be set and a sequence number read back.
 */
package com.zalvevio.api.clc.algorithms.search;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

public interface AlignmentSearcher extends Searcher
{

	public void setAlignment(Alignment alignment);

	public int getSequenceNumber();

}
