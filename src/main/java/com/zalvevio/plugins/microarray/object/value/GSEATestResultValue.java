package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.framework.CLCObjectImplValue;

import java.util.List;

/**
 * Saved state of GSEATestResult: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GSEATestResultValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<String> annotationCategories;
    public List<String> descriptions;
    public List<Integer> categorySizes;
    public List<Double> testStatistics;
    public List<Double> permBasedLowerTailProb;
    public List<Double> permBasedUpperTailProb;
}
