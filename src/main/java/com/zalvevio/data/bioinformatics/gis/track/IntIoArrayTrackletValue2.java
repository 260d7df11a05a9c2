package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of IntIoArrayTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class IntIoArrayTrackletValue2 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int statsDataId;
    public String statsDataUniqueId;
}
