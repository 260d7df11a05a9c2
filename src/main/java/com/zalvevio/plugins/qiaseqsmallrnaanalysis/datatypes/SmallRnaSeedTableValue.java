package com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes;

import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SmallRnaSeedTableEntry;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.util.List;

/**
 * Saved state of SmallRnaSeedTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SmallRnaSeedTableValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<SmallRnaSeedTableEntry> entries;
}
