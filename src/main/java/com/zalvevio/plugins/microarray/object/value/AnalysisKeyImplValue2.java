package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.AbstractValue;

import java.util.List;

/**
 * Saved state of AnalysisKeyImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AnalysisKeyImplValue2 extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String analysisEnum;
    public List<String> experimentals;
    public Object[] parameters;
}
