/*
 * Immutable record of one cluster's read and base counts, overall and in the amplicon, exposed
 * through ClusterSummary getters. writeReplace copies all five fields into a ClusterSummaryValue.
 * REPLACER rebuilds an instance from such a value through the private constructor. sameContentsAs
 * gives a field-by-field comparison, since equals is not overridden and so stays identity-based.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClusterSummary;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

public class ClusterSummaryImpl implements ClusterSummary, Replaceable
{
    private String name;
    private int readsInTotal;
    private int readsInAmp;
    private long basisInTotal;
    private long basisInAmp;
    public ClusterSummaryImpl(String name, int readsInTotal, int readsInAmp, long basisInTotal, long basisInAmp)
    {
    this.name = name;
    this.readsInTotal = readsInTotal;
    this.readsInAmp = readsInAmp;
    this.basisInTotal = basisInTotal;
    this.basisInAmp = basisInAmp;
    }

    /**
     * Used only by REPLACER; it copies every field of the value, so a round trip through
     * writeReplace gives back the same five values.
     */
    private ClusterSummaryImpl(ClusterSummaryValue clusterSummaryValue)
    {
    this.name = clusterSummaryValue.name;
    this.readsInTotal = clusterSummaryValue.readsInTotal;
    this.readsInAmp = clusterSummaryValue.readsInAmp;
    this.basisInTotal = clusterSummaryValue.basisInTotal;
    this.basisInAmp = clusterSummaryValue.basisInAmp;
    }
    @Override
    public String getName()
    {
    return name;
    }

    @Override
    public int getReadsInTotal()
    {
    return readsInTotal;
    }

    @Override
    public int getReadsInAmplicon()
    {
    return readsInAmp;
    }

    @Override
    public long getBasesInTotal()
    {
    return basisInTotal;
    }

    @Override
    public long getBasesInAmplicon()
    {
    return basisInAmp;
    }

    /**
     * Fills all five value fields; a field added to this class must also be added here and in the
     * restoring constructor, or it is lost on round trip.
     */
    public Object writeReplace() throws ObjectStreamException
    {
    ClusterSummaryValue clusterSummaryValue = new ClusterSummaryValue();
    clusterSummaryValue.name = name;
    clusterSummaryValue.basisInAmp = basisInAmp;
    clusterSummaryValue.basisInTotal = basisInTotal;
    clusterSummaryValue.readsInAmp = readsInAmp;
    clusterSummaryValue.readsInTotal = readsInTotal;
    return clusterSummaryValue;
    }

    /**
     * Does nothing; restoring is done by REPLACER building a new instance.
     */
    @Override
    public void restoreState(Object object) throws ObjectStreamException
    {
    }

    /**
     * other must be non-null, and this.name must be non-null unless other is this same object. The
     * names are compared with equals and the four counts with ==, so two instances built from the
     * same five arguments match.
     */
    public boolean sameContentsAs(ClusterSummaryImpl other)
    {
    if(other == this)
    {
        return true;
    }
    return this.name.equals(other.name) && this.basisInAmp == other.basisInAmp && this.basisInTotal == other.basisInTotal && this.readsInAmp == other.readsInAmp && this.readsInTotal == other.readsInTotal;
    }

    /**
     * Pairs this class with ClusterSummaryValue; getReplacementFor calls the private constructor.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<ClusterSummaryValue>( ClusterSummaryImpl.class, ClusterSummaryValue.class )
    {
    public Replaceable getReplacementFor( ClusterSummaryValue clusterSummaryValue)
    {
        return new ClusterSummaryImpl(clusterSummaryValue);
    }
    };
}
