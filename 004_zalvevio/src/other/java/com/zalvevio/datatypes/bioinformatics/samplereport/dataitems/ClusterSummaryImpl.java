/*
 * Holds one cluster's name with read and base counts, for the total and for the amplicon. It
 * serializes by copying all five fields into a value object, which REPLACER turns back into an
 * instance. Content comparison is the separate sameContentsAs method; equals is not overridden, so
 * code that compares with equals compares identity.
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
     * Restores from the value field by field, without going through the public constructor, so the
     * getters return the same numbers after a round trip.
     */
    private ClusterSummaryImpl(ClusterSummaryValue value)
    {
	this.basisInAmp = value.basisInAmp;
	this.basisInTotal = value.basisInTotal;
	this.name = value.name;
	this.readsInAmp = value.readsInAmp;
	this.readsInTotal = value.readsInTotal;
    }

    public String getName()
    {
	return name;
    }

    public int getReadsInTotal()
    {
	return readsInTotal;
    }

    public int getReadsInAmplicon()
    {
	return readsInAmp;
    }

    public long getBasesInTotal()
    {
	return basisInTotal;
    }

    public long getBasesInAmplicon()
    {
	return basisInAmp;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
	ClusterSummaryValue value = new ClusterSummaryValue();
	value.name = name;
	value.basisInAmp = basisInAmp;
	value.basisInTotal = basisInTotal;
	value.readsInAmp = readsInAmp;
	value.readsInTotal = readsInTotal;

	return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException
    {

    }

    public final static Replacer<?> REPLACER = new AbstractReplacer<ClusterSummaryValue>(ClusterSummaryImpl.class,
	    ClusterSummaryValue.class)
    {

	@Override
	public Replaceable getReplacementFor(ClusterSummaryValue serialized)
	{
	    return new ClusterSummaryImpl(serialized);
	}
    };

    /**
     * other must be non-null. Passing the same instance returns true at once; otherwise the name
     * is compared with equals and the four counts with ==.
     */
    public boolean sameContentsAs(ClusterSummaryImpl other)
    {
	if (other == this)
	{
	    return true;
	}

	// name must be non-null on this instance. If other's name is null, the result is false.
	return this.name.equals(other.name) && 
		this.basisInAmp == other.basisInAmp &&
		this.basisInTotal == other.basisInTotal && this.readsInAmp == other.readsInAmp && this.readsInTotal == other.readsInTotal;

    }
}
