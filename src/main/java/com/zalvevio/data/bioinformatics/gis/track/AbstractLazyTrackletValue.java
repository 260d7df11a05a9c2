package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AbstractLazyTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractLazyTrackletValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public int dataId;
    public String dataUniqueId;
    public Object eagerData;
    public boolean isEager;
}
