package com.zalvevio.data.bioinformatics.sequences.interval;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of SimpleInterval: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SimpleIntervalValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Position firstPos;
    public Position lastPos;
    public int strand;
}
