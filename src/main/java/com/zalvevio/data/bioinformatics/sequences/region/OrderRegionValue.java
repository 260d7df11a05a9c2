package com.zalvevio.data.bioinformatics.sequences.region;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of Region: its writeReplace fills these fields and its restoreState reads them back.
 */
public class OrderRegionValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object firstPos;
    public List intervals;
    public Object lastPos;
    public int strand;
}
