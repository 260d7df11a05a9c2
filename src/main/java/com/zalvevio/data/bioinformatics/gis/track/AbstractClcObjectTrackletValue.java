package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractClcObjectTrackletValue extends AbstractTrackletValue {

    private static final long serialVersionUID = 1L;

    public ClcObject clcObject;
    public String[] idPath;
}
