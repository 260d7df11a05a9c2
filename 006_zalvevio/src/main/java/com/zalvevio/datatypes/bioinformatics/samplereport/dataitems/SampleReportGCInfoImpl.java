/*
 * Holds a name, a count and a GC percentage for a sample report, with value-based equals and
 * hashCode over all three fields. It serializes through SampleReportGCInfoValue, and REPLACER
 * rebuilds it with the private constructor. Unlike the sibling items, restoreState here simply
 * returns.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.SampleReportGCInfo;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

public class SampleReportGCInfoImpl implements SampleReportGCInfo, Replaceable {
    private String name;
    private int count;
    private double gcPerc;
    
    public SampleReportGCInfoImpl(String name, int count, double gcPerc) {
        this.name = name;
        this.count = count;
        this.gcPerc = gcPerc;
    }
    
    /**
     * Used only by REPLACER; the value's perc field carries the GC percentage.
     */
    private SampleReportGCInfoImpl(SampleReportGCInfoValue value) {
        this.name = value.name;
        this.count = value.count;
        this.gcPerc = value.perc;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public double getGcPerc() {
        return gcPerc;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SampleReportGCInfoValue value = new SampleReportGCInfoValue();
        value.name = name;
        value.count = count;
        value.perc = gcPerc;
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // do nothing
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SampleReportGCInfoImpl other = (SampleReportGCInfoImpl)obj;
        // Needs a non-null name, as hashCode does, and compares gcPerc with exact double equality.
        return this.name.equals(other.name) && this.count==other.count && this.gcPerc==other.gcPerc;

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.name.hashCode();
        result = prime * result + this.count;
        result = prime * result + Double.hashCode(gcPerc);
        return result;
    }

    /**
     * Maps a deserialized SampleReportGCInfoValue back to an instance through the private
     * constructor.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportGCInfoValue>(SampleReportGCInfoImpl.class,SampleReportGCInfoValue.class) {
        @Override
        public Replaceable getReplacementFor(SampleReportGCInfoValue value) {
            return new SampleReportGCInfoImpl(value);
        }
    };

}
