/*
 * Holds a list of SampleReportGCInfo as a GcInfoList, with equality and hashing based on that
 * list. writeReplace puts the same list into a GCInfoListValue. REPLACER rebuilds an instance from
 * the value through the private constructor. restoreState is not supported, so REPLACER is the
 * only way back from a value.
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
    /**
     * The value's raw List is assigned without any check; wrong element types only surface when
     * the elements are read as SampleReportGCInfo.
     */
    private GCInfoListImpl(GCInfoListValue gCInfoListValue)
    {
    this.gcInfo = gCInfoListValue.gCInfoList;
    }

    public List<SampleReportGCInfo> getGcInfo()
    {
    return gcInfo;
    }

    /**
     * The value shares this object's list; no copy is made.
     */
    public Object writeReplace() throws ObjectStreamException
    {
    GCInfoListValue gCInfoListValue = new GCInfoListValue();
    gCInfoListValue.gCInfoList = gcInfo; 
    return gCInfoListValue;
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<GCInfoListValue>( GCInfoListImpl.class, GCInfoListValue.class )
    {
    public Replaceable getReplacementFor( GCInfoListValue gCInfoListValue)
    {
        return new GCInfoListImpl(gCInfoListValue);
    }
    };
    public void restoreState(Object object) throws ObjectStreamException
    {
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
    // Exact class match is required, so subclass instances never compare equal.
    if (getClass() != obj.getClass())
    {
    return false;
    }
    GCInfoListImpl other = (GCInfoListImpl) obj;
    // gcInfo must be non-null, since equals is called on it directly.
    return this.gcInfo.equals(other.gcInfo);
    }
    /**
     * Gives 31 + gcInfo.hashCode(); a list hash of 5 gives 36, in line with equals.
     */
    @Override
    public int hashCode()
    {
    final int prime = 31;
    int result = 1;
    result = prime * result + gcInfo.hashCode();
    return result;
    }
}
