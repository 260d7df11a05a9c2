/*
 * Wraps a list of GC info entries as a report data item, compared and hashed through that list. It
 * serializes by passing the list to a value object. REPLACER rebuilds an item from a read value
 * through the private constructor, which takes the value's list as is.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.GcInfoList;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.SampleReportGCInfo;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.List;

public class GCInfoListImpl implements GcInfoList, Replaceable
{

    private List<SampleReportGCInfo> gcInfo;

    public GCInfoListImpl(List<SampleReportGCInfo> gcInfo)
    {
	this.gcInfo = gcInfo;
    }

    private GCInfoListImpl(GCInfoListValue value)
    {
	gcInfo = value.gCInfoList;
    }

    public List<SampleReportGCInfo> getGcInfo()
    {
	return gcInfo;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
	GCInfoListValue value = new GCInfoListValue();
	value.gCInfoList = gcInfo;

	return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException
    {
	// Throws; this item's state comes only from its constructors, including the one REPLACER uses.
	throw new UnsupportedOperationException();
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
	GCInfoListImpl other = (GCInfoListImpl) obj;

	return gcInfo.equals(other.gcInfo);
    }

    @Override
    public int hashCode()
    {
	final int prime = 31;
	int result = 1;
	// Follows the same scheme as equals: gcInfo must be non-null, and equal lists give equal
	// hashes. An empty list gives 31 + 1 = 32.
	result = prime * result + gcInfo.hashCode();
	return result;
    }

    public final static Replacer<?> REPLACER = new AbstractReplacer<GCInfoListValue>(GCInfoListImpl.class,
	    GCInfoListValue.class)
    {

	@Override
	public Replaceable getReplacementFor(GCInfoListValue serialized)
	{
	    return new GCInfoListImpl(serialized);
	}

    };
}
