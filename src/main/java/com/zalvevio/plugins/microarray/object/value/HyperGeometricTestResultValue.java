package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.data.framework.CLCObjectImplValue;

import java.util.List;

/**
 * Saved state of HyperGeometricTestsResult: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HyperGeometricTestResultValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<String> annotationCategories;
    public List<String> descriptions;
    public List<Integer> categorySizes;
    public List<Integer> sublistCounts;
    public List<Integer> expectedSublistCounts;
    public List<Integer> observedMinusExpected;
    public List<Double> pValues;
}
