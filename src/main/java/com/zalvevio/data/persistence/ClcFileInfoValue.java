package com.zalvevio.data.persistence;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of ClcFileInfo: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ClcFileInfoValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String id;
}
