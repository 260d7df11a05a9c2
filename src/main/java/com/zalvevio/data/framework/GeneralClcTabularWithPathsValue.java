package com.zalvevio.data.framework;

import java.io.Serializable;
import java.util.List;

/**
 * Saved state of GeneralClcTabular: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GeneralClcTabularWithPathsValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String[] columnNames;
    public boolean[] defaultColumns;
    public String headerText;
    public List<List<String>> objectIdPaths;
    public Object regions;
    public Serializable[][] tableData;
}
