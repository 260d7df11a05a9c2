package com.zalvevio.data.framework;

import com.zalvevio.data.AbstractValue;
import java.util.ArrayList;

/**
 * Saved state of ClcStack: its writeReplace fills these fields and its restoreState reads them back.
 */
public class CLCStackValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public ArrayList elements;
}
