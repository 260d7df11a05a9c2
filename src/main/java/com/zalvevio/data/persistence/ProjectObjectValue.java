package com.zalvevio.data.persistence;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of ProjectObject: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ProjectObjectValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String creator;
    public String origin;
}
