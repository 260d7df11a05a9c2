/*
 * Collects the fields of a statistical comparison track item step by step, then hands itself to
 * StatisticalComparisonTrackItemImpl in finish, which reads every value back through the getters.
 * Numeric fields start as NaN, meaning not set, while the public constructor requires a name and a
 * region up front. Fold change and log2 fold change are kept in step, since setting either one
 * recomputes the other. Annotations build up in a list that the builder owns.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

/**
 * Implementation of the Builder for StatisticalComparisonTrackItem objects.
 */
public final class StatisticalComparisonTrackItemBuilderImpl implements StatisticalComparisonTrackItem.Builder {

    private Region region = null;
    private double maxGroupMeans = Double.NaN;
    private double log2FoldChange = Double.NaN;
    private double foldChange = Double.NaN;
    private double pValue = Double.NaN;
    private double fdrCorrectedPValue = Double.NaN;
    private double bonferroniCorrectedPValue = Double.NaN;
    private String name = null;
    /**
     * Mutable list that withAnnotation and the copy constructor append to; getAnnotations returns
     * this same list, not a copy.
     */
    private List<ClcKeyValue> annotations = CreateList.of();
    
    private StatisticalComparisonTrackItemBuilderImpl() {
    }

    /**
     * Constructor. 
     * @param name    The name of the item    
     * @param       region    The region for which this track item contains data.
     */
    public StatisticalComparisonTrackItemBuilderImpl(String name, Region region) {
        Null.check(name, region);
        this.name = name;
        this.region = region;
    }
    
    /**
     * Constructor. Copies the contents of <code>original</code>.
     * @param original    The StatisticalComparisonTrackItem to copy.
     */
    private StatisticalComparisonTrackItemBuilderImpl(StatisticalComparisonTrackItem original) {
        this.region = original.getRegion();
        this.maxGroupMeans = original.getMaxGroupMeans();
        this.log2FoldChange = original.getLog2FoldChange();
        this.foldChange = original.getFoldChange();
        this.pValue = original.getPValue();
        this.fdrCorrectedPValue = original.getFDRCorrectedPValue();
        this.bonferroniCorrectedPValue = original.getBonferroniCorrectedPValue();        
        this.name = original.getName();
        // Annotations are appended into this builder's own list, so the copy starts with exactly
        // the original's annotations.
        IteratorTools.addAll(original.getAnnotationIterator(), this.getAnnotations());
    }

    @Override
    public StatisticalComparisonTrackItem.Builder withPValue(double pValue) {
        Null.check(pValue);
        // Accepts the closed range 0 to 1; NaN passes, because both comparisons are false for NaN.
        if (pValue < 0 || pValue > 1) {
            throw new IllegalArgumentException("Illegal value " + pValue);
        }
        this.pValue = pValue;
        return this;
    }

    @Override
    public StatisticalComparisonTrackItem.Builder withMaxGroupMeans(double maxGroupMeans) {
        Null.check(maxGroupMeans);
        this.maxGroupMeans = maxGroupMeans;
        return this;
    }

    @Override
    public StatisticalComparisonTrackItem.Builder withLog2FoldChange(double log2FoldChange) {
        Null.check(log2FoldChange);
        this.log2FoldChange = log2FoldChange;
        // The raw ratio is 2 to the power log2FoldChange, and ratios of 1 or below are then stored
        // as their negative reciprocal: -1 gives 0.5 and then -2, 3 gives 8, and 0 gives 1.0 and
        // then -1.
        this.foldChange = Math.pow(2.0, getLog2FoldChange());
        this.foldChange = (getFoldChange() > 1.0) ?  getFoldChange() : -1/getFoldChange();
        return this;
    }

    @Override
     public StatisticalComparisonTrackItem.Builder withFoldChange(double foldChange) {
        this.foldChange = foldChange;
        // Reverses withLog2FoldChange by turning a non-positive fold change back into the ratio
        // -1/foldChange before taking the logarithm: -2 gives 0.5 and a log2 of -1, 8 gives 3, and
        // zero takes the negative branch and yields NaN.
        double logValue = getFoldChange() > 0 ? Math.log(getFoldChange()) : Math.log(-1/getFoldChange());
        this.log2FoldChange = logValue/Math.log(2.0);
        return this;
    }

    @Override
    public StatisticalComparisonTrackItem.Builder withFdrCorrectedPValue(double fdrCorrectedPValue) {
        Null.check(fdrCorrectedPValue);
        this.fdrCorrectedPValue = fdrCorrectedPValue;
        return this;
    }

    @Override
    public StatisticalComparisonTrackItem.Builder withBonferroniCorrectedPValue(double bonferroniCorrectedPValue) {
        Null.check(bonferroniCorrectedPValue);
        this.bonferroniCorrectedPValue = bonferroniCorrectedPValue;
        return this;
    }

    @Override
    public StatisticalComparisonTrackItem.Builder withAnnotation(ClcKeyValue annotation) {
        annotations.add(annotation);
        return this;
    }

    @Override
    public StatisticalComparisonTrackItem finish() {
        // The item copies the numeric values at this moment, so later setter calls on this builder
        // do not change an item already built.
        return new StatisticalComparisonTrackItemImpl(this);
    }

    @Override
    public Region getRegion() {
        return region;
    }

    @Override
    public double getMaxGroupMeans() {
        return maxGroupMeans;
    }

    @Override
    public double getLog2FoldChange() {
        return log2FoldChange;
    }

    @Override
    public double getFoldChange() {
        return foldChange;
    }

    @Override
    public double getpValue() {
        return pValue;
    }

    @Override
    public double getFdrCorrectedPValue() {
        return fdrCorrectedPValue;
    }

    @Override
    public double getBonferroniCorrectedPValue() {
        return bonferroniCorrectedPValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<ClcKeyValue> getAnnotations() {
        return annotations;
    }

    /**
     * Returns a Builder for <code>region</code> and <code>name</code>
     * @param    name        The name of the track item to build
     * @param    region      The region of the track item to build
     * @return               StatisticalComparisonTrackItem.Builder object
     */
    public static StatisticalComparisonTrackItem.Builder createBuilder(String name, Region region) {
        return new StatisticalComparisonTrackItemBuilderImpl(name, region);
    }

    /**
     * Returns a Builder for <code>original</code>.
     * @param    original  The StatisticalComparisonTrackItem object to build.
     * @return   StatisticalComparisonTrackItem.Builder object
     */
    public static StatisticalComparisonTrackItem.Builder buildFrom(StatisticalComparisonTrackItem original) {
        // Starts from every value and annotation of an existing item, so one changed copy can be
        // made; unlike createBuilder, it runs no Null.check.
        return new StatisticalComparisonTrackItemBuilderImpl(original);
    }
}
