/*
 * Wraps a single URL string as a report data item and serializes it by swapping in a value object.
 * writeReplace puts the string into the value, and REPLACER builds a new item from that value's
 * string when reading. restoreState throws UnsupportedOperationException.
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

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        ClcObjectUrlDataItemValue value = new ClcObjectUrlDataItemValue();
        value.clcUrl = clcUrl;
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Pairs this class with its value class. getReplacementFor receives a deserialized value and
     * returns a new item holding that value's clcUrl.
     */
    public final static Replacer<?> REPLACER = new AbstractReplacer<ClcObjectUrlDataItemValue>(
	    ClcObjectUrlDataItemImpl.class, ClcObjectUrlDataItemValue.class)
    {
	@Override
	public Replaceable getReplacementFor(ClcObjectUrlDataItemValue serialized)
	{
	    return new ClcObjectUrlDataItemImpl(serialized.clcUrl);
	}
    };

}
