package com.zalvevio.data.framework;

import java.io.Serializable;

/**
 * Saved state of GeneralClcTabular: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GeneralClcTabularValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String[] columnNames;
    public boolean[] defaultColumns;
    public String headerText;
    public Object regions;
    public String[] sequenceIds;
    public Serializable[][] tableData;
}
