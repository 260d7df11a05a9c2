package com.zalvevio.plugins.microarray.object.value;

/**
 * Saved state of a lazily loaded column: AbstractLazyColumn fills these fields and reads them back.
 */
public class AbstractLazyColumnValue extends AbstractColumnValue {

    private static final long serialVersionUID = 1L;

    public int dataId;
    public String dataUniqueId;
}
