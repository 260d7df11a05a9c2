/*
 * Wraps a list of GC information entries as one report data item, with equality and hash code
 * based only on that list. For serialization, writeReplace puts the list into a GCInfoListValue,
 * and REPLACER builds a new item from such a value's gCInfoList.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.GcInfoList;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.SampleReportGCInfo;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.List;

public class GCInfoListImpl implements GcInfoList, Replaceable {

    private List<SampleReportGCInfo> gcInfo;

    /**
     * Keeps the given list itself rather than a copy. The list must not be null, because equals
     * and hashCode call methods on it.
     */
    public GCInfoListImpl(List<SampleReportGCInfo> gcInfo) {
        super();
        this.gcInfo = gcInfo;
    }

    private GCInfoListImpl(GCInfoListValue value) {
        // Takes the value's list directly, so the rebuilt item shares that list.
        gcInfo = value.gCInfoList;
    }

    public List<SampleReportGCInfo> getGcInfo() {
        return gcInfo;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        GCInfoListValue value = new GCInfoListValue();
        value.gCInfoList = gcInfo;
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GCInfoListImpl other = (GCInfoListImpl) obj;
        // Two items are equal when their lists hold equal entries in the same order, as
        // List.equals defines.
        return gcInfo.equals(other.gcInfo);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + gcInfo.hashCode();
        return result;
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<GCInfoListValue>(GCInfoListImpl.class, GCInfoListValue.class) {
        @Override
        public Replaceable getReplacementFor(GCInfoListValue value) {
            return new GCInfoListImpl(value);
        }
    };
}
