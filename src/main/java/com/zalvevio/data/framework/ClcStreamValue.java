package com.zalvevio.data.framework;

import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of ClcStream: its writeReplace fills these fields and its restoreState reads them back.
 */
public class ClcStreamValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<Object[]> lazyReferences;
}
