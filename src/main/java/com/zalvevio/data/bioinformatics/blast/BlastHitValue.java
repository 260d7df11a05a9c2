package com.zalvevio.data.bioinformatics.blast;

import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastHsp;
import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of BlastHit: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BlastHitValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String accession;
    public String def;
    public ArrayList<BlastHsp> hsps;
    public String id;
    public int len;
    public int num;
}
