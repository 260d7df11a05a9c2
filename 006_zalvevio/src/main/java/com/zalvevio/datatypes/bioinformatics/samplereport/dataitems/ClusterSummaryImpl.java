/*
 * Records read and base counts for one named cluster, both in total and for the amplicon, as plain
 * values. writeReplace copies all five fields into a ClusterSummaryValue, and the private
 * constructor used by REPLACER copies them back, so the two field lists must be kept in step.
 * sameContentsAs gives a field-by-field comparison, while the inherited equals still compares
 * identity.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummary;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

public class ClusterSummaryImpl implements ClusterSummary, Replaceable {

    private String name;
    /**
     * Read counts are int and base counts are long, so a base total above 2,147,483,647 still fits
     * while a read count does not.
     */
    private int readsInTotal;
    private int readsInAmp;
    private long basisInTotal;
    private long basisInAmp;


    public ClusterSummaryImpl(String name, int readsInTotal, int readsInAmp, long basisInTotal, long basisInAmp) {
        super();
        this.name = name;
        this.readsInTotal = readsInTotal;
        this.readsInAmp = readsInAmp;
        this.basisInTotal = basisInTotal;
        this.basisInAmp = basisInAmp;
    }

    /**
     * Copies the same five fields that writeReplace writes, only in a different order.
     */
    private ClusterSummaryImpl(ClusterSummaryValue value) {
        this.basisInAmp = value.basisInAmp;
        this.basisInTotal = value.basisInTotal;
        this.name = value.name;
        this.readsInAmp = value.readsInAmp;
        this.readsInTotal = value.readsInTotal;
    }

    public String getName() {
        return name;
    }

    public int getReadsInTotal() {
        return readsInTotal;
    }

    public int getReadsInAmplicon() {
        return readsInAmp;
    }

    public long getBasesInTotal() {
        return basisInTotal;
    }

    public long getBasesInAmplicon() {
        return basisInAmp;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        ClusterSummaryValue value = new ClusterSummaryValue();
        value.name = name;
        value.basisInAmp = basisInAmp;
        value.basisInTotal = basisInTotal;
        value.readsInAmp = readsInAmp;
        value.readsInTotal = readsInTotal;
        return value;
    }

    /**
     * Restores nothing here; a deserialized summary is a new instance built by REPLACER.
     */
    @Override
    public void restoreState(Object value) throws ObjectStreamException {
    }

    /**
     * Compares the name and all four counts. Both this summary's name and other must be non-null,
     * since name.equals and other.name are dereferenced; passing the same instance returns true
     * before either is touched.
     */
    public boolean sameContentsAs(ClusterSummaryImpl other) {
        if (other == this) {
            return true;
        }
        return name.equals(other.name) &&
               basisInAmp == other.basisInAmp &&
               basisInTotal == other.basisInTotal &&
               readsInAmp == other.readsInAmp &&
               readsInTotal == other.readsInTotal;
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<ClusterSummaryValue>(ClusterSummaryImpl.class, ClusterSummaryValue.class) {
        @Override
        public Replaceable getReplacementFor(ClusterSummaryValue value) {
            return new ClusterSummaryImpl(value);
        }
    };

}
