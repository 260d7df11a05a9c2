package com.zalvevio.data.bioinformatics.trim;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of TrimAdapterImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class TrimAdapterValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int cutoff;
    public int cutoff_end;
    public int gap_cost;
    public int mismatch_cost;
    public String name;
    public int readsToTrim;
    public byte[] symbols;
    public int trimAction;
    public int trimStrand;
}
