/*
 * Mutable builder that collects the name, region, p-values, effect sizes, maximum group mean and
 * annotations of a statistical comparison item, then passes itself to
 * StatisticalComparisonTrackItemImpl, whose constructor reads every getter. It starts from a name
 * and region via createBuilder, or from an existing item via buildFrom. The two fold change
 * setters each derive the other value, so whichever is called last decides both; every with-method
 * returns this for chaining.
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
 * A view on a comparison made between two sets of samples
 * The values are: p-value (non-adjusted), Bonferroni corrected and FDR corrected for multiple testing.
 * log2FoldChange Effect size
 * foldChange Effect size
 * max group means values.
 * The region is the location of the feature compared.
 */
public final class StatisticalComparisonTrackItemBuilderImpl implements StatisticalComparisonTrackItem.Builder {

    private Region region = null;
    
    /**
     * Each numeric value starts as NaN, so one that is never set reaches the finished item as NaN.
     */
    private double maxGroupMeans = Double.NaN;
    private double log2FoldChange = Double.NaN;
    private double foldChange = Double.NaN;
    private double pValue = Double.NaN;
    private double fdrCorrectedPValue = Double.NaN;
    private double bonferroniCorrectedPValue = Double.NaN;
    private String name = null;

    /**
     * Filled by withAnnotation and by the copy constructor, then handed to the item's
     * addAnnotations in finish.
     */
    private List<ClcKeyValue> annotations = CreateList.of();

    private StatisticalComparisonTrackItemBuilderImpl() {
    }

    public StatisticalComparisonTrackItemBuilderImpl(String name, Region region) {
        Null.check(name, region);
        this.name = name;
        this.region = region;
    }

    /**
     * Copies every value from an existing item and appends its annotations to this builder's list,
     * so later withAnnotation calls add to them.
     */
    private StatisticalComparisonTrackItemBuilderImpl(StatisticalComparisonTrackItem item) {
        this.region = item.getRegion();
        this.maxGroupMeans = item.getMaxGroupMeans();
        this.log2FoldChange = item.getLog2FoldChange();
        this.foldChange = item.getFoldChange();
        this.pValue = item.getPValue();
        this.fdrCorrectedPValue = item.getFDRCorrectedPValue();
        this.bonferroniCorrectedPValue = item.getBonferroniCorrectedPValue();
        this.name = item.getName();
        IteratorTools.addAll(item.getAnnotationIterator(), this.getAnnotations());
    }

    @Override
    public Builder withPValue(double pValue) {
        try {
            Null.check(pValue);
            // NaN passes this check
            if (!(pValue < 0 || pValue > 1)) {
                this.pValue = pValue;
            } else {
                // Values below 0 or above 1 are rejected, e.g. 1.5 or -0.01, while 0 and 1
                // themselves are accepted.
                throw new IllegalArgumentException("Illegal value " + pValue);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return this;
    }

    @Override
    public Builder withMaxGroupMeans(double maxGroupMeans) {
        Null.check(maxGroupMeans);
        this.maxGroupMeans = maxGroupMeans;
        return this;
    }

    @Override
    public Builder withLog2FoldChange(double log2FoldChange) {
        try {
            Null.check(log2FoldChange);
            this.log2FoldChange = log2FoldChange;
            // Fold change is 2 to the power of the log2 value, and any result not above 1 is
            // replaced by minus its reciprocal: log2 1 gives 2, while log2 -1 gives 0.5, stored as
            // -2.
            this.foldChange = Math.pow(2, getLog2FoldChange());
            this.foldChange = getFoldChange() > 1 ? getFoldChange() : -1d / getFoldChange();
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return this;
    }

    @Override
    public Builder withFoldChange(double foldChange) {
        try {
            this.foldChange = foldChange;
            // Inverse of withLog2FoldChange, storing the fold change as given: a non-positive fold
            // change is first turned into minus its reciprocal, so -2 becomes 0.5 and yields log2
            // -1, while 4 yields 2.
            double logValue = getFoldChange() > 0 ? Math.log(getFoldChange()) : Math.log(-1d / getFoldChange());
            this.log2FoldChange = logValue / Math.log(2);
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return this;
    }

    @Override
    public Builder withFdrCorrectedPValue(double fdrCorrectedPValue) {
        Null.check(fdrCorrectedPValue);
        this.fdrCorrectedPValue = fdrCorrectedPValue;
        return this;

    }

    @Override
    public Builder withBonferroniCorrectedPValue(double bonferroniCorrectedPValue) {
        Null.check(bonferroniCorrectedPValue);
        this.bonferroniCorrectedPValue = bonferroniCorrectedPValue;
        return this;
    }

    public Builder withAnnotation(ClcKeyValue annotation) {
        annotations.add(annotation);
        return this;
    }

    @Override
    public StatisticalComparisonTrackItem finish() {
        // The item copies the numeric fields as primitives through the getters, so setting them on
        // this builder afterwards does not change an item already built.
        return new StatisticalComparisonTrackItemImpl(this);
    }

    //Getters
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
     * Fresh builder from a name and region, both passed to Null.check by the constructor.
     */
    public static StatisticalComparisonTrackItem.Builder createBuilder(String name, Region region)  {
        return new StatisticalComparisonTrackItemBuilderImpl(name, region);
    }

    /**
     *
     * @param item
     * @return a new builder initialized with the values of item.
     */
    public static StatisticalComparisonTrackItem.Builder buildFrom(StatisticalComparisonTrackItem item) {
        return new StatisticalComparisonTrackItemBuilderImpl(item);
    }

}
