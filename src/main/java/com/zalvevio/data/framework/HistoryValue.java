package com.zalvevio.data.framework;

import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.data.AbstractValue;

/**
 * Saved state of History: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HistoryValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public ClcStack<HistoryEntry> history;
}
