package com.zalvevio.data.framework;

/**
 * Saved state of GeneralClcTabular: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GeneralClcTabularLazyValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public Class<?>[] columnClasses;
    public String[] columnNames;
    public boolean[] defaultColumns;
    public String headerText;
    public int rowsId;
    public String rowsUniqueId;
    public String[] tooltipNames;
}
