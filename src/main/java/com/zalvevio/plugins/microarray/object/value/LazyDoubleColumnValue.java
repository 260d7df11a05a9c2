package com.zalvevio.plugins.microarray.object.value;

/**
 * Saved state of LazyDoubleColumn: its writeReplace fills these fields and its restoreState reads them back.
 */
public class LazyDoubleColumnValue extends AbstractLazyColumnValue {

    private static final long serialVersionUID = 1L;
}
