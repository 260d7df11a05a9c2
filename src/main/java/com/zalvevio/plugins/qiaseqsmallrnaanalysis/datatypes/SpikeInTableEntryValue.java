package com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SpikeInTableEntry: its writeReplace fills these fields and its REPLACER rebuilds the entry from them.
 */
public class SpikeInTableEntryValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String name;
    public int count;
    public double ratio;
}
