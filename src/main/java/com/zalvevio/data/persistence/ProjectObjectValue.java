package com.zalvevio.data.persistence;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ProjectObject: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ProjectObjectValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String creator;
    public String origin;
}
