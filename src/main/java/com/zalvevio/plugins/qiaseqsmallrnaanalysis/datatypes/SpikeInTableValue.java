package com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes;

import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTableEntry;
import com.zalvevio.data.AbstractValue;

import java.util.List;

/**
 * Saved state of SpikeInTable: its writeReplace fills these fields and its REPLACER rebuilds the table from them.
 */
public class SpikeInTableValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String sampleName;
    public List<SpikeInTableEntry> entries;
}
