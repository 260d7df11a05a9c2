/*
 * Wraps a single URL string as a report data item. For serialization, writeReplace swaps the item
 * for a ClcObjectUrlDataItemValue holding the URL, and REPLACER builds a new item from that
 * value's clcUrl.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.ClcObjectUrlDataItem;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

public final class ClcObjectUrlDataItemImpl implements ClcObjectUrlDataItem, Replaceable {

    private String clcUrl;

    public ClcObjectUrlDataItemImpl(String clcUrl) {
        this.clcUrl = clcUrl;
    }

    @Override
    public String getClcUrl() {
        return clcUrl;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // The URL is the item's only state, so it is all the value carries.
        ClcObjectUrlDataItemValue value = new ClcObjectUrlDataItemValue();
        value.clcUrl = clcUrl;
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<ClcObjectUrlDataItemValue>(ClcObjectUrlDataItemImpl.class, ClcObjectUrlDataItemValue.class) {
        @Override
        public Replaceable getReplacementFor(ClcObjectUrlDataItemValue value) {
            // Deserialization creates a fresh item through the public constructor rather than
            // restoring state into an existing instance.
            return new ClcObjectUrlDataItemImpl(value.clcUrl);
        }
    };

}
