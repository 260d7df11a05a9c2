package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractTrackletValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Chromosome chromosome;
}
