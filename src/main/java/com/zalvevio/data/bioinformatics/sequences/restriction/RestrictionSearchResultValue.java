package com.zalvevio.data.bioinformatics.sequences.restriction;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of RestrictionSearchResult: its writeReplace fills these fields and its restoreState reads them back.
 */
public class RestrictionSearchResultValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Object tableModel;
}
