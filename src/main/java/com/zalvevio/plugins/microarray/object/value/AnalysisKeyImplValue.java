package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.AbstractValue;

import java.util.List;

/**
 * Saved state of AnalysisKeyImpl in the older form; its restoreState still reads it.
 */
public class AnalysisKeyImplValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String analysisEnum;
    public List<String> experimentals;
    public Object[] parameters;
}
