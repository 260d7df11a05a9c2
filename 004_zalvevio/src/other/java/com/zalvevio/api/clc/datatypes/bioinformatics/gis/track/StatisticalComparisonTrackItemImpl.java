/*
 * Holds the values of one statistical comparison result for a genomic region: name, region, raw
 * and corrected p-values, fold changes and the maximum of the group means, with annotations
 * inherited from AbstractAnnotatable. Instances come from a builder, from a copy of another item,
 * or from deserialization, where writeReplace packs the fields into a
 * StatisticalComparisonTrackItemImplValue and REPLACER restores them into an empty instance.
 * equals and hashCode cover the scalar fields, name and region but not annotations, while
 * sameContentsAs also compares database-identifier annotations. getValuesString renders the values
 * as text.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.AbstractAnnotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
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
 * Implementation of the StatisticalComparisonTrackItem interface.
 * Immutable.
 */

public final class StatisticalComparisonTrackItemImpl extends AbstractAnnotatable implements Replaceable,StatisticalComparisonTrackItem {
    /**
     * Shared factory used only by asTag to turn this item into a Tag.
     */
    private static final StatisticalComparisonTrackItemFactory FACTORY = StatisticalComparisonTrackItemFactory.getInstance();

    /**
     * getRegion hands out a new Region built from this one's intervals, while writeReplace stores
     * this reference directly.
     */
    private Region region;
    private double maxGroupMeans;
    private double log2FoldChange;
    private double foldChange;
    private double pValue;
    private double fdrCorrectedPValue;
    private double bonferroniCorrectedPValue;
    private String name;
    
    /**
     * {@inheritDoc StatisticalComparisonTrackItem}<br>
     */
    public String getName(){
        return name;
    }
    
    /**
     * {@inheritDoc Item}<br>
     */
    public double getMaxGroupMeans(){
        return maxGroupMeans;
    }
    
    /**
     * {@inheritDoc StatisticalComparisonTrackItem}<br>
     */
    public double getLog2FoldChange(){
        return log2FoldChange;
    }
    
    /**
     * {@inheritDoc StatisticalComparisonTrackItem}<br>
     */
    public double getFoldChange(){
        return foldChange;
    }
    
    /**
     * {@inheritDoc StatisticalComparisonTrackItem}<br>
     */
    public double getPValue(){
        return pValue;
    }
    
    /**
     * {@inheritDoc StatisticalComparisonTrackItem}<br>
     */
    public double getFDRCorrectedPValue(){
        return fdrCorrectedPValue;
    }
    
    /**
     * {@inheritDoc StatisticalComparisonTrackItem}<br>
     */
    public double getBonferroniCorrectedPValue(){
        return bonferroniCorrectedPValue;
    }
    
    /**
     * {@inheritDoc Item}<br>
     */
    public Tag asTag() {
        return FACTORY.createTagFrom(this);
    }

    /**
     * Leaves every field unset; only REPLACER uses it, filling the instance through restoreState.
     */
    private StatisticalComparisonTrackItemImpl() {
    }

    /**
     * Standard copy constructor
     */
    public StatisticalComparisonTrackItemImpl(StatisticalComparisonTrackItem original) {
        this.region = original.getRegion();
        this.maxGroupMeans = original.getMaxGroupMeans();
        this.log2FoldChange = original.getLog2FoldChange();
        this.foldChange = original.getFoldChange();
        this.pValue = original.getPValue();
        this.fdrCorrectedPValue = original.getFDRCorrectedPValue();
        this.bonferroniCorrectedPValue = original.getBonferroniCorrectedPValue();        
        this.name = original.getName();

        // Copy optimally if we can, by copying the internal arrays
        if(original instanceof StatisticalComparisonTrackItemImpl) {
            StatisticalComparisonTrackItemImpl otherImpl = (StatisticalComparisonTrackItemImpl)original;
            this.annotations = Arrays.copyOf(otherImpl.annotations, otherImpl.annotations.length);
            this.annotationCount = otherImpl.annotationCount;
        } else {
            // Copy the annotations based on their public interface
            
            NoRemovalIterator iterator = original.getAnnotationIterator();
            while(iterator.hasNext()) {
                // The cast requires the iterator to yield ClcKeyValue objects; each one is added
                // again by key and value.
                ClcKeyValue annotation = (ClcKeyValue) iterator.next();
                this.addAnnotation(annotation.getKey(), annotation.getValue());
            }
        }
    }

    /**
     * Constructor from builder
     */
    public StatisticalComparisonTrackItemImpl(StatisticalComparisonTrackItem.Builder builder) {
        // Reads each value through the Builder getters, so any Builder implementation can be
        // passed; the annotation list goes to the inherited addAnnotations.
        this.name = builder.getName();
        this.region = builder.getRegion();
        this.pValue = builder.getpValue();
        this.bonferroniCorrectedPValue = builder.getBonferroniCorrectedPValue();
        this.fdrCorrectedPValue = builder.getFdrCorrectedPValue();
        this.foldChange = builder.getFoldChange();
        this.log2FoldChange = builder.getLog2FoldChange();
        this.maxGroupMeans = builder.getMaxGroupMeans();
        this.addAnnotations(builder.getAnnotations());
    }

    @Override
    public Region getRegion() {
        // Return a copy so the internal region is never shared with callers.
        return new Region(region.getIntervalIterator());
    }
    
    /**
     * Replacer for this implementation.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<StatisticalComparisonTrackItemImplValue>(StatisticalComparisonTrackItemImpl.class, StatisticalComparisonTrackItemImplValue.class) {
        // Rebuilds an item during deserialization: the private constructor creates an empty
        // instance, restoreState fills it, and an ObjectStreamException is rethrown unchecked as
        // PersistenceExceptionUnchecked.
        public Replaceable getReplacementFor(StatisticalComparisonTrackItemImplValue value) {
            StatisticalComparisonTrackItemImpl genome = new StatisticalComparisonTrackItemImpl();
            try {
                genome.restoreState(value);
            } catch(ObjectStreamException ex) {
                throw new PersistenceExceptionUnchecked(ex);
            }
            return genome;
        }
    };

    /**
     * Serialization writes a StatisticalComparisonTrackItemImplValue in place of this object;
     * restoreState must read back exactly the fields written here, so a field added to one must be
     * added to both.
     */
    public Object writeReplace() throws ObjectStreamException {
        StatisticalComparisonTrackItemImplValue result = new StatisticalComparisonTrackItemImplValue();
        result.name = this.name;
        result.region = this.region;
        result.pValue = this.pValue;
        result.bonferroniCorrectedPValue = this.bonferroniCorrectedPValue;
        result.fdrCorrectedPValue = this.fdrCorrectedPValue;
        result.foldChange = this.foldChange;
        result.log2FoldChange = this.log2FoldChange;
        result.maxGroupMeans = this.maxGroupMeans;
        Object[] annotations = getAnnotationsForReading();
        // The shared empty sentinel NO_ANNOTATIONS is written as null, and restoreState maps null
        // back to that sentinel, so an item without annotations comes back holding the sentinel
        // rather than a new empty array.
        result.annotations = (annotations == AbstractAnnotatable.NO_ANNOTATIONS) ? null : annotations;
        return result;
    }

    public void restoreState(Object state) throws ObjectStreamException {
        // Any other state type fails this cast; REPLACER passes its own typed value.
        StatisticalComparisonTrackItemImplValue value = (StatisticalComparisonTrackItemImplValue)state;
        this.name = value.name;
        this.region = (Region) value.region;
        this.pValue = value.pValue;
        this.bonferroniCorrectedPValue = value.bonferroniCorrectedPValue;
        this.fdrCorrectedPValue = value.fdrCorrectedPValue;
        this.foldChange = value.foldChange;
        this.log2FoldChange = value.log2FoldChange;
        this.maxGroupMeans = value.maxGroupMeans;
        this.annotations = (value.annotations == null) ? NO_ANNOTATIONS : value.annotations;
        // The count is half the array length, so the stored array must hold exactly two slots per
        // annotation; for example, 6 slots restore 3 annotations.
        this.annotationCount = annotations.length/2;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using the usual multiply-by-31
        // accumulation; each double's 64 bits are folded to an int by XORing the high and low
        // halves, and annotations take no part.
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(bonferroniCorrectedPValue);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(fdrCorrectedPValue);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(foldChange);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(log2FoldChange);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(maxGroupMeans);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        // A null name or region adds 0, matching how equals treats null.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        temp = Double.doubleToLongBits(pValue);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((region == null) ? 0 : region.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StatisticalComparisonTrackItemImpl other = (StatisticalComparisonTrackItemImpl) obj;
        // Doubles are compared by bit pattern, so two NaN values count as equal while 0.0 and -0.0
        // differ, consistent with what hashCode feeds in.
        if (Double.doubleToLongBits(bonferroniCorrectedPValue) != Double.doubleToLongBits(other.bonferroniCorrectedPValue))
            return false;
        if (Double.doubleToLongBits(fdrCorrectedPValue) != Double.doubleToLongBits(other.fdrCorrectedPValue))
            return false;
        if (Double.doubleToLongBits(foldChange) != Double.doubleToLongBits(other.foldChange))
            return false;
        if (Double.doubleToLongBits(log2FoldChange) != Double.doubleToLongBits(other.log2FoldChange))
            return false;
        if (Double.doubleToLongBits(maxGroupMeans) != Double.doubleToLongBits(other.maxGroupMeans))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (Double.doubleToLongBits(pValue) != Double.doubleToLongBits(other.pValue))
            return false;
        if (region == null) {
            if (other.region != null)
                return false;
        } else if (!region.equals(other.region))
            return false;
        return true;
    }
    
    /**
     * Same bit-pattern rule as equals: isSame(NaN, NaN) is true and isSame(0.0, -0.0) is false.
     */
    private static boolean isSame(double d1, double d2) {
        return Double.doubleToLongBits(d1) == Double.doubleToLongBits(d2);
    }

    /**
     * Tells whether <code>other</code> has the same data in its selected
     * properties as this <code>StatisticalComparisonTrackItem</code>.
     * @param       other      The item to compare to
     * @return      True if all items are the same
     */
    public boolean sameContentsAs(StatisticalComparisonTrackItem other) {
        // Unlike equals, this accepts any StatisticalComparisonTrackItem implementation and reads
        // the other item through its getters; the region check compares fresh copies from
        // getRegion on both sides.
        if(other == this) {
            return true;
        }
        if(other.getName().equals(getName()) &&
           other.getRegion().equals(getRegion()) &&
           isSame(other.getPValue(), getPValue()) &&
           isSame(other.getBonferroniCorrectedPValue(), getBonferroniCorrectedPValue()) &&
           isSame(other.getFDRCorrectedPValue(), getFDRCorrectedPValue()) &&
           isSame(other.getFoldChange(), getFoldChange()) &&
           isSame(other.getLog2FoldChange(), getLog2FoldChange()) &&
           isSame(other.getMaxGroupMeans(), getMaxGroupMeans())) {
            // okay
        } else {
            return false;
        }
        // Of all annotations, only database identifiers are compared; other annotations may differ
        // without changing the result.
        EnumMap<DatabaseIdentifierTagPropertyEnum, String> dbids1 = DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers(getAnnotationIterator());
        EnumMap<DatabaseIdentifierTagPropertyEnum, String> dbids2 = DatabaseIdentifierTagPropertyTools.getDatabaseIdentifiers(other.getAnnotationIterator());
        // A different number of identifiers ends the check early; otherwise every enum constant
        // must be absent from both maps or map to equal strings.
        if(dbids1.size() != dbids2.size()) {
            return false;
        }
        for(DatabaseIdentifierTagPropertyEnum dbid : DatabaseIdentifierTagPropertyEnum.values()) {
            String id1 = dbids1.get(dbid);
            String id2 = dbids2.get(dbid);
            boolean ok = (id1 == null && id2 == null) || (id1 != null && id2 != null && id1.equals(id2));
            if(!ok) {
                return false;
            }
        }
        return true;
    }
    
    /**
     *
     * @param itemDelimiter dilimiter between items of the string
     * @return a printout of the values of a comparison track item.
     * Format: "Name: 'NAME'; P-value: 'PVALUE'; ..."
     */
    public String getValuesString(String itemDelimiter){
        StringBuilder toPrint = new StringBuilder();
        // Pairs are joined by itemDelimiter, with none after the last, and labels come from the
        // property enums' names; doubles print through StringBuilder, so a NaN value appears as
        // NaN. With the delimiter "; " the text starts "Name: x; " followed by the p-value label.
        toPrint
            .append("Name: ").append(name).append(itemDelimiter)
            .append(PValueTagPropertyEnum.P_VALUE.getName()).append(": ").append(pValue).append(itemDelimiter)
            .append(PValueTagPropertyEnum.BONFERRONI_CORRECTED.getName()).append(": ").append(bonferroniCorrectedPValue).append(itemDelimiter)
            .append(PValueTagPropertyEnum.FDR_CORRECTED.getName()).append(": ").append(fdrCorrectedPValue).append(itemDelimiter)
            .append(EffectSizeTagPropertyEnum.FOLD_CHANGE.getName()).append(": ").append(foldChange).append(itemDelimiter)
            .append(EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE.getName()).append(": ").append(log2FoldChange).append(itemDelimiter)
            .append(IntensityTagPropertyEnum.MAX_GROUP_MEANS.getName()).append(": ").append(maxGroupMeans)
            ;
        return toPrint.toString();
    }
}
