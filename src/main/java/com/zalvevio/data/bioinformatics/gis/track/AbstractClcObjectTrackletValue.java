package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of AbstractClcObjectTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractClcObjectTrackletValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Object clcObject;
    public String[] idPath;
}
