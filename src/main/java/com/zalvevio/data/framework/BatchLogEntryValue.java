package com.zalvevio.data.framework;

import com.zalvevio.data.AbstractValue;

/**
 * Saved state of BatchLogEntry: its writeReplace fills these fields and its restoreState reads them back.
 */
public class BatchLogEntryValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String description;
    public String id;
    public String name;
    public String timeStamp;
    public String type;
}
