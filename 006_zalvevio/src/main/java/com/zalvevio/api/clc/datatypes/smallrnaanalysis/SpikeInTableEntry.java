/*
 * Holds an immutable spike-in record of a name, a count and a ratio, and takes part in the
 * Replaceable serialization scheme. On write, writeReplace copies the three fields into a
 * SpikeInTableEntryValue. On read, the static REPLACER builds a fresh entry from such a value.
 */
package com.zalvevio.api.clc.datatypes.smallrnaanalysis;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SpikeInTableEntryValue;

import java.io.ObjectStreamException;

public class SpikeInTableEntry implements Replaceable {
    private final String name;
    private final int    count;
    private final double ratio;

    public SpikeInTableEntry(final String name, final int count, final double ratio) {
        this.name  = name;
        this.count = count;
        this.ratio = ratio;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public double getRatio() {
        return ratio;
    }

    @Override
    public String toString() {
        return name + ": " + count + " (" + ratio + ")";
    }

    /**
     * Serializes a plain value object in place of this instance; the fields copied here must match
     * the ones REPLACER reads in getReplacementFor.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        SpikeInTableEntryValue value = new SpikeInTableEntryValue();

        value.name  = name;
        value.count = count;
        value.ratio = ratio;
        return value;
    }

    /**
     * All state comes from the constructor call in REPLACER, so there is nothing left to restore
     * here.
     */
    @Override
    public void restoreState( final Object value) throws ObjectStreamException {
        // nothing to do here...
    }

    /**
     * Pairs this class with its value class; getReplacementFor rebuilds the entry from the value's
     * name, count and ratio.
     */
    public static final Replacer< ?> REPLACER = new AbstractReplacer<SpikeInTableEntryValue>(SpikeInTableEntry.class, SpikeInTableEntryValue.class){

        @Override
        public Replaceable getReplacementFor( final SpikeInTableEntryValue pattern) {
            return new SpikeInTableEntry(pattern.name, pattern.count, pattern.ratio);
        }
    };

}
