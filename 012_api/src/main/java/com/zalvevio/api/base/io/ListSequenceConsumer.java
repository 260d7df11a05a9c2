/*
 * Collects every consumed sequence into one in-memory list. Plain BasicSequence values are first
 * turned into Sequence objects by the sequence factory, and builders are finished. Every result
 * passes through consumeSequence, which subclasses can override.
 */
package com.zalvevio.api.base.io;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;

import java.util.ArrayList;
import java.util.List;

public class ListSequenceConsumer extends AbstractSequenceConsumer
{

	public ListSequenceConsumer()
	{
	}

	private final List<Sequence> list = new ArrayList<>();

	@Override
	protected void consumeInner(BasicSequence s)
	{
		if (s instanceof Sequence)
		{
			consumeSequence((Sequence) s);
		}
		else
		{
			consumeSequence(FactoryManager.getInstance().getSequenceFactory().createSequence(s));
		}
	}

	@Override
	protected void consumeInner(SequenceBuilder sb)
	{
		consumeSequence(sb.finish());
	}

	protected void consumeSequence(Sequence s)
	{
		list.add(s);
	}

	public List<Sequence> getList()
	{
		// finish runs before the live list, not a copy, is returned, so any later consumption
		// still changes it.
		finish();
		return list;
	}
}
