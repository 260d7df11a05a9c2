/*
 * Wraps one URL string as a ClcObjectUrlDataItem and converts it to and from
 * ClcObjectUrlDataItemValue for serialization. writeReplace copies the string into a new value
 * object. REPLACER later builds a fresh item from that value through the public constructor.
 * restoreState is not supported, so rebuilding goes only through REPLACER.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClcObjectUrlDataItem;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

public final class ClcObjectUrlDataItemImpl implements ClcObjectUrlDataItem, Replaceable
{
    private String clcUrl;

    public ClcObjectUrlDataItemImpl(String clcUrl)
    {
        this.clcUrl = clcUrl;
    }

    public String getClcUrl()
    {
        return clcUrl;
    }

    /**
     * Returns a new value object holding the same string reference; a null URL is carried over
     * unchanged.
     */
    public Object writeReplace() throws ObjectStreamException
    {
    ClcObjectUrlDataItemValue clcObjectUrlDataItemValue = new ClcObjectUrlDataItemValue();
    clcObjectUrlDataItemValue.clcUrl= clcUrl;
    return clcObjectUrlDataItemValue;
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException
    { 
    throw new  UnsupportedOperationException();
    }

    /**
     * Pairs this class with its value class; getReplacementFor turns a value back into an item by
     * passing its clcUrl to the constructor.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<ClcObjectUrlDataItemValue>( ClcObjectUrlDataItemImpl.class, ClcObjectUrlDataItemValue.class )
    {
    public Replaceable getReplacementFor( ClcObjectUrlDataItemValue value)
    {
        return new ClcObjectUrlDataItemImpl(value.clcUrl);
    }
    };
}
