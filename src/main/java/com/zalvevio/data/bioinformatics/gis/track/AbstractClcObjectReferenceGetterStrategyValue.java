package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ClcObjectIdPathReferenceGetterStrategy: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AbstractClcObjectReferenceGetterStrategyValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String[] idPath;
}
