/*
 * Wraps an ordered list of sequence lists that together hold one logical collection. The given
 * list is stored and returned as is, not copied, so changes made through either reference show up
 * in both.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist.overflow;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.Iterator;
import java.util.List;

public class OverflowSequenceListImpl implements OverflowSequenceList
{
	private final List<SequenceList> sequenceLists;

	public OverflowSequenceListImpl(List<SequenceList> sequenceLists)
	{
		this.sequenceLists = sequenceLists;
	}

	@Override
	public List<? extends SequenceList> getSequenceLists()
	{
		return sequenceLists;
	}

	@Override
	public Iterator<SequenceList> iterator()
	{
		return sequenceLists.iterator();
	}
}
