package com.zalvevio.plugins.microarray.object.value;

/**
 * Saved state of LazyIntegerColumn: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazyIntegerColumnValue extends AbstractLazyColumnValue {

    private static final long serialVersionUID = 1L;
}
