/*
 * Holds a list of cluster summaries as a report data item, with equality based on the list and
 * serialization through a value object. writeReplace stores the list in the value, and REPLACER
 * wraps a read value's list in a new item. Both steps pass the list by reference.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummary;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummaryDataItem;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.List;

public class ClusterSummaryDataItemImpl implements ClusterSummaryDataItem, Replaceable
{

	private List<ClusterSummary> summaries;

	public ClusterSummaryDataItemImpl(List<ClusterSummary> summaries)
	{
		this.summaries = summaries;

	}

	/**
	 * Shares the other item's list rather than copying it, so changes made through either item
	 * show in both.
	 */
	public ClusterSummaryDataItemImpl(ClusterSummaryDataItemImpl other)
	{
		this(other.summaries);
	}

	private ClusterSummaryDataItemImpl(ClusterSummaryDataItemValue clusterSummaryDataItemValue)
	{
		// Raw cast: the element type of the value's list is not checked here. A list holding other
		// types fails only when its elements are used as ClusterSummary.
		this((List) clusterSummaryDataItemValue.summaries);
	}

	public List<ClusterSummary> getSummaries()
	{
		return summaries;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// summaries must be non-null here and in equals. Example: an empty list has hash 1, giving
		// 31 * 1 + 1 = 32.
		result = prime * result + summaries.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		ClusterSummaryDataItemImpl other = (ClusterSummaryDataItemImpl) obj;
		if (!summaries.equals(other.summaries))
		{
			return false;
		}
		return true;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		ClusterSummaryDataItemValue value = new ClusterSummaryDataItemValue();
		value.summaries = summaries;

		return value;
	}

	/**
	 * Does nothing; state is set only by the constructors.
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException
	{

	}

	public final static Replacer<?> REPLACER = new AbstractReplacer<ClusterSummaryDataItemValue>(
			ClusterSummaryDataItemImpl.class, ClusterSummaryDataItemValue.class)
	{

		@Override
		public Replaceable getReplacementFor(ClusterSummaryDataItemValue serialized)
		{
			return new ClusterSummaryDataItemImpl(serialized);
		}
	};
}
