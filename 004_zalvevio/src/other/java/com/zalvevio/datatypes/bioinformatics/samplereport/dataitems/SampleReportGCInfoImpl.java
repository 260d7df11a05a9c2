/*
 * Holds a name, a count and a GC percentage for a sample report entry. writeReplace and REPLACER
 * move these through a SampleReportGCInfoValue, where the percentage is stored in the value's perc
 * field.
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
        super();
        this.name = name;
        this.count = count;
        this.gcPerc = gcPerc;
    }

    /**
     * Maps the value's perc field back to gcPerc. REPLACER reaches the object through this
     * constructor.
     */
    private SampleReportGCInfoImpl(SampleReportGCInfoValue value) {
        this(value.name, value.count, value.perc);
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
        SampleReportGCInfoValue bean = new SampleReportGCInfoValue();
        bean.name = name;
        bean.count = count;
        bean.perc = gcPerc;
        return bean;
    }

    /**
     * Leaves the object unchanged.
     */
    @Override
    public void restoreState(Object object) throws ObjectStreamException {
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
        SampleReportGCInfoImpl other = (SampleReportGCInfoImpl) obj;
        // name must be non-null here and in hashCode, because both call its methods directly.
        // gcPerc is compared with exact double equality.
        return name.equals(other.name)
                && count == other.count
                && gcPerc == other.gcPerc;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + name.hashCode();
        result = prime * result + count;
        result = prime * result + Double.hashCode(gcPerc);
        return result;
    }

    final public static Replacer<?> REPLACER = new AbstractReplacer<SampleReportGCInfoValue>(SampleReportGCInfoImpl.class, SampleReportGCInfoValue.class) {
        @Override
        public Replaceable getReplacementFor(SampleReportGCInfoValue object) {
            // Delegates to the private constructor, which reads name, count and perc from the
            // value.
            return new SampleReportGCInfoImpl(object);
        }
    };

}
