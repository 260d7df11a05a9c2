package com.zalvevio.data.framework;

import java.util.List;

/**
 * Saved state of ClcStream: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ClcStreamValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<Object[]> lazyReferences;
}
