package com.zalvevio.data.bioinformatics.sequencecluster.table;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ClusterDigest: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ClusterDigestValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double averageCoverage;
    public Integer consensusLength;
    public boolean isCircular;
    public int mainLength;
    public String name;
    public long pairedMatchCount;
    public long readCount;
    public String referenceName;
    public String referenceSpeciesCommon;
    public String referenceSpeciesLatin;
}
