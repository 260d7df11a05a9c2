package com.zalvevio.data.framework;

import java.io.Serializable;

/**
 * Saved state of SearchObject: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SearchCLCObjectValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String database;
    public Serializable searchSettings;
}
