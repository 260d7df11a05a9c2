/*
 * Carries no logic, only public fields that writeReplace and restoreState must fill and read in
 * agreement. It holds three X/Y double-array pairs, for the correlation, projection and scree
 * plots, plus two permutations, a grouping function and sample names.
 */
package com.zalvevio.data.bioinformatics.graph;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of PrincipalComponent: its writeReplace fills these fields and its restoreState reads them back.
 */
public class PrincipalComponentValue extends CLCObjectImplValue {

    /**
     * Java deserialization rejects saved data whose stream carries a different value here.
     */
    private static final long serialVersionUID = 1L;

    public Permutation correlationPlotPermutation;
    public double[] correlationScatterPlotXdata;
    public double[] correlationScatterPlotYdata;
    public PartialFunction<String, String> grouping;
    public String[] longSampleNames;
    public Permutation projectionPlotPermutation;
    public double[] projectionScatterPlotXdata;
    public double[] projectionScatterPlotYdata;
    public double[] screePlotXdata;
    public double[] screePlotYdata;
}
