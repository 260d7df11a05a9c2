package com.zalvevio.data.bioinformatics.blast;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastStatistics;
import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of BlastIteration: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BlastIterationValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public ArrayList hits;
    public int iterNum;
    public String message;
    public String queryDef;
    public String queryID;
    public int queryLen;
    public BlastStatistics stat;
}
