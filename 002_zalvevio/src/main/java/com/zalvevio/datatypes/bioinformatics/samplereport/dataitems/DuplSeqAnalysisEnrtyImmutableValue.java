/*
 * Value form of DuplSeqAnalysisEntryImmutable. hashCode here carries the hash the entry was given,
 * not this value object's own hash.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

public class DuplSeqAnalysisEnrtyImmutableValue extends AbstractValue
{
    private static final long serialVersionUID = 1;
    public String name;
    public int hashCode;
    public long count;
    public byte[] symbols;

}
