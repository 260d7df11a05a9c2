/*
 * Value form of ClusterSummaryImpl, with one public field for each of the item's five fields.
 * writeReplace fills all five, and the private restoring constructor reads all five back.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractValue;

public class ClusterSummaryValue extends AbstractValue
{
    private static final long serialVersionUID = 1L;
    public String name;
    public int readsInTotal;
    public int readsInAmp;
    public long basisInTotal;
    public long basisInAmp;
}
