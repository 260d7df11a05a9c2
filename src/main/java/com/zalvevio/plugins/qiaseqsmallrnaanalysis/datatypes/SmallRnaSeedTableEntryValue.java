package com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes;

import com.zalvevio.data.AbstractValue;

import java.util.List;

/**
 * Saved state of SmallRnaSeedTableEntry in the older form, without accession numbers; its restoreState still reads it.
 */
public class SmallRnaSeedTableEntryValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String name;
    public String featureId;
    public double expressionValue;
    public String resource;
    public List<String> microRnas;
}
