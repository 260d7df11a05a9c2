package com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of IsomirCountTableEntry: its writeReplace fills these fields and its REPLACER rebuilds the entry from them.
 */
public class IsomirCountTableEntryValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String name;
    public String sequence;
    public int count;
    public boolean ambiguous;
}
