/*
 * Carries the saved fields of BlastOutput after those of CLCObjectImplValue; under the fixed
 * serialVersionUID, a field added later reads as null or zero from older streams.
 */
package com.zalvevio.data.bioinformatics.blast;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastStatistics;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.ArrayList;
import java.util.Date;

/**
 * Saved state of BlastOutput: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BlastOutputValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String db;
    /**
     * Raw list: elements come back untyped and need casting; each must be Serializable.
     */
    public ArrayList iterations;
    public BlastStatistics mbstat;
    public BlastParameters param;
    public String program;
    public String provider;
    public String queryDef;
    public String queryID;
    /**
     * A primitive, so a missing value reads as 0 rather than null.
     */
    public int queryLen;
    public Date queryResultTime;
    public String querySeq;
    public Sequence querySequence;
    public String reference;
    public String rid;
    public String version;
}
