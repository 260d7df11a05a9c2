package com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes;

import com.zalvevio.data.AbstractValue;

import java.util.List;

/**
 * Saved state of SmallRnaSeedTableEntry: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SmallRnaSeedTableEntryValue2 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String name;
    public String featureId;
    public double expressionValue;
    public String resource;
    public List<String> microRnas;
    public List<String> accession;
}
