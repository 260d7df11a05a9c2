package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagProperty;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.AbstractAnnotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTrackItemFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.experiment.StatisticalComparisonTrackItemImplValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.EnumMap;

/**
 * A view on a comparison made between two sets of samples
 * The values are: p-value (non-adjusted), Bonferroni corrected and FDR corrected for multiple testing.
 * log2FoldChange Effect size
 * foldChange Effect size
 * max group means values.
 * The region is the location of the feature compared.
 */
public final class StatisticalComparisonTrackItemImpl extends AbstractAnnotatable implements Replaceable, StatisticalComparisonTrackItem {

    private static final StatisticalComparisonTrackItemFactory FACTORY = StatisticalComparisonTrackItemFactory.getInstance();
    private Region region;
    private double maxGroupMeans;
    private double log2FoldChange;
    private double foldChange;
    private double pValue;
    private double fdrCorrectedPValue;
    private double bonferroniCorrectedPValue;
    private String name;

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the maximum of the group means.
     */
    @Override
    public double getMaxGroupMeans() {
        return maxGroupMeans;
    }

    /**
     * Effect Size of the comparison
     * In terms of log2 fold change. 
     * @return the log2 fold change.
     */
    @Override
    public double getLog2FoldChange() {
        return log2FoldChange;
    }

    /**
     * Effect Size of the comparison
     * In terms of fold change.
     * @return the fold change.
     */
    @Override
    public double getFoldChange() {
        return foldChange;
    }

    /**
     * Specifies the p-value trackItem.
     * @return p-value.
     */
    @Override
    public double getPValue() {
        return pValue;
    }

    /**
     * Specifies the FDR corrected trackItem.
     * @return FDR corrected p-value.
     */
    @Override
    public double getFDRCorrectedPValue() {
        return fdrCorrectedPValue;
    }

    /**
     * Specifies the Bonferroni corrected trackItem.
     * @return Bonferroni corrected p-value.
     */
    @Override
    public double getBonferroniCorrectedPValue() {
        return bonferroniCorrectedPValue;
    }

    @Override
    public Tag asTag() {
        return FACTORY.createTagFrom(this);
    }

    /**
     * Used only by REPLACER, which fills every field afterwards through restoreState.
     */
    private StatisticalComparisonTrackItemImpl() {
    }

    /**
     * Create a copy of the track item
     * @param other
     */
    public StatisticalComparisonTrackItemImpl(StatisticalComparisonTrackItem other) {
        this.region = other.getRegion();
        this.maxGroupMeans = other.getMaxGroupMeans();
        this.log2FoldChange = other.getLog2FoldChange();
        this.foldChange = other.getFoldChange();
        this.pValue = other.getPValue();
        this.fdrCorrectedPValue = other.getFDRCorrectedPValue();
        this.bonferroniCorrectedPValue = other.getBonferroniCorrectedPValue();
        this.name = other.getName();

        // Fast path: copy the raw annotation array and count directly. copyOf gives this item its
        // own array, so later changes to other do not show here.
        if (other instanceof StatisticalComparisonTrackItemImpl) {
            StatisticalComparisonTrackItemImpl o = (StatisticalComparisonTrackItemImpl) other;
            this.annotations = Arrays.copyOf(o.annotations, o.annotations.length);
            this.annotationCount = o.annotationCount;
        } else {

            NoRemovalIterator annotationIterator = other.getAnnotationIterator();
            while (annotationIterator.hasNext()) {
                // Every annotation of another implementation is assumed to be a ClcKeyValue;
                // anything else throws ClassCastException.
                ClcKeyValue annotation = (ClcKeyValue) annotationIterator.next();
                addAnnotation(annotation.getKey(), annotation.getValue());
            }

        }
    }

    /**
     * Create a StatisticalComparisonTrackItemImpl from a builder.
     * @param item 
     */
    public StatisticalComparisonTrackItemImpl(StatisticalComparisonTrackItem.Builder item) {
       // There is no null check here. The builder implementation in this package already requires
       // a name and a region.
       this.name  = item.getName();
       this.region = item.getRegion();
       this.pValue = item.getpValue();
       this.bonferroniCorrectedPValue = item.getBonferroniCorrectedPValue();
       this.fdrCorrectedPValue = item.getFdrCorrectedPValue();
       this.foldChange = item.getFoldChange();
       this.log2FoldChange = item.getLog2FoldChange();
       this.maxGroupMeans = item.getMaxGroupMeans();
       addAnnotations(item.getAnnotations());
    }

    @Override
    public Region getRegion() {
        // Returns a new Region built from the stored intervals, never the stored object itself.
        return new Region(region.getIntervalIterator());
    }

    // Serialization
    public Object writeReplace() throws ObjectStreamException {
        // Fields are persisted as a plain value object, and restoreState must read back exactly
        // the same fields.
        StatisticalComparisonTrackItemImplValue v = new StatisticalComparisonTrackItemImplValue();
        v.name = this.name;
        v.region = this.region;
        v.pValue = this.pValue;
        v.bonferroniCorrectedPValue = this.bonferroniCorrectedPValue;
        v.fdrCorrectedPValue = this.fdrCorrectedPValue;
        v.foldChange = this.foldChange;
        v.log2FoldChange = this.log2FoldChange;
        v.maxGroupMeans = this.maxGroupMeans;
        Object[] a = getAnnotationsForReading();
        // The shared empty marker is written as null. restoreState turns it back into
        // NO_ANNOTATIONS, so identity checks against it keep working.
        v.annotations = (a == NO_ANNOTATIONS) ? null : a;
        return v;
    }

    @Override
    public void restoreState(final Object ivalue) throws ObjectStreamException {
        StatisticalComparisonTrackItemImplValue v = (StatisticalComparisonTrackItemImplValue) ivalue;
        this.name = v.name;
        this.region = (Region) v.region;
        this.pValue = v.pValue;
        this.bonferroniCorrectedPValue = v.bonferroniCorrectedPValue;
        this.fdrCorrectedPValue = v.fdrCorrectedPValue;
        this.foldChange = v.foldChange;
        this.log2FoldChange = v.log2FoldChange;
        this.maxGroupMeans = v.maxGroupMeans;
        annotations = (v.annotations == null) ? NO_ANNOTATIONS : v.annotations;
        // Assumes the array holds exactly two slots per annotation with no spare capacity; length
        // 6 gives 3 annotations.
        annotationCount = annotations.length / 2;
    }

    /**
     * Whether two values are equal, treating two NaN values as equal
     * @param o
     * @param other
     * @return true if the values are equal, false otherwise
     */
    private static boolean isSame(double o, double other) {
        // && binds tighter than ||, so NaN matches NaN only through the second test. 0.0 and -0.0
        // count as the same.
        return o == other || Double.isNaN(o) && Double.isNaN(other);
    }
    /**
     * Whether this and other track items are similar
     * @param other
     * @return true if the items are similar, false otherwise
     */
    public boolean sameContentsAs(StatisticalComparisonTrackItem other) {
        // The doubles are compared with isSame, so two unset NaN values match. Even when other is
        // this, the identifier checks below still run.
        boolean same = other == this ||
                other.getName().equals(this.getName()) &&
                other.getRegion().equals(this.getRegion()) &&
                isSame(other.getPValue(), getPValue()) &&
                isSame(other.getBonferroniCorrectedPValue(), getBonferroniCorrectedPValue()) &&
                isSame(other.getFDRCorrectedPValue(), getFDRCorrectedPValue()) &&
                isSame(other.getFoldChange(), getFoldChange()) &&
                isSame(other.getLog2FoldChange(), getLog2FoldChange()) &&
                isSame(other.getMaxGroupMeans(), getMaxGroupMeans());

        // check database identifiers in the annotations
        EnumMap<DatabaseIdentifierTagProperty, String> ids = DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers(getAnnotationIterator());
        EnumMap<DatabaseIdentifierTagProperty, String> otherIds = DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers(other.getAnnotationIterator());
        // Only database identifier annotations are compared; all other annotations are ignored.
        same &= (ids.size() == otherIds.size());
        for (DatabaseIdentifierTagProperty id : DatabaseIdentifierTagProperty.values() ) {
            String test = ids.get(id);
            String otherTest = otherIds.get(id);
            // An identifier present on only one side makes the items differ.
            same &= (test == null && otherTest == null) || test != null && otherTest != null && test.equals(otherTest);
        }

        return same;
    }

    /**
     * Returns the string representation of the track item using the argument as separator
     * @param sep
     * @return the string representation of the object
     */
    public String getValuesString(String sep) {
        return "Name: " + name + sep +
                PValueTagPropertyEnum.P_VALUE.getName() + ": " + pValue + sep +
                PValueTagPropertyEnum.BONFERRONI_CORRECTED.getName() + ": " + bonferroniCorrectedPValue + sep +
                PValueTagPropertyEnum.FDR_CORRECTED.getName() + ": " + fdrCorrectedPValue + sep +
                EffectSizeTagPropertyEnum.FOLD_CHANGE.getName() + ": " + foldChange + sep +
                EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE.getName() + ": " + log2FoldChange + sep +
                IntensityTagPropertyEnum.MAX_GROUP_MEANS.getName() + ": " + maxGroupMeans;
    }

    // Replacer for this
    public final static Replacer<?> REPLACER = new AbstractReplacer<StatisticalComparisonTrackItemImplValue>(
            StatisticalComparisonTrackItemImpl.class, StatisticalComparisonTrackItemImplValue.class) {
        @Override
        public Replaceable getReplacementFor(StatisticalComparisonTrackItemImplValue value) {
            // Rebuilt through restoreState. The checked ObjectStreamException is wrapped as an
            // unchecked persistence exception.
            StatisticalComparisonTrackItemImpl impl = new StatisticalComparisonTrackItemImpl();
            try {
                impl.restoreState(value);
            } catch (ObjectStreamException ex) {
                throw new PersistenceExceptionUnchecked(ex);
            }
            return impl;
        }
    };

}
