package com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of IsomirCountTable: its writeReplace fills these fields and its restoreState reads them back.
 */
public class IsomirCountTableValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Object[] entries;
}
