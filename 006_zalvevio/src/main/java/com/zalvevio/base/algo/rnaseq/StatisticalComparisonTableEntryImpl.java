/*
 * Holds one finished row of a statistical comparison table: name, max group mean, raw p-value,
 * log2 and signed fold change, and the FDR and Bonferroni corrected values. Annotations come from
 * AbstractAnnotatable. The public constructor sets all values; alternatively, restoreState fills
 * them when loading. For persistence, writeReplace copies every value into a
 * StatisticalComparisonTableEntryImplValue. REPLACER turns such a value back into an entry through
 * the private constructor and restoreState. sameContentsAs compares all stored values, annotations
 * included.
 */
package com.zalvevio.base.algo.rnaseq;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.bioinformatics.AbstractAnnotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.experiment.StatisticalComparisonTableEntryImplValue;

import java.io.ObjectStreamException;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class StatisticalComparisonTableEntryImpl extends AbstractAnnotatable implements Replaceable, StatisticalComparisonItem {

    private String name;
    private double maxGroupMean;
    private double pValue;
    private double log2FoldChange;
    private double foldChange;
    private double fdrCorrected;
    private double bonferroniCorrected;

    /**
     * Leaves every field at its default. REPLACER calls it and then fills the fields through
     * restoreState.
     */
    private StatisticalComparisonTableEntryImpl() {

    }

    public StatisticalComparisonTableEntryImpl(String name, double maxGroupMean, double pValue, double log2FoldChange,
                                               double foldChange, double fdrCorrected, double bonferroniCorrected) {
        this.name = name;
        this.maxGroupMean = maxGroupMean;
        this.pValue = pValue;
        this.log2FoldChange = log2FoldChange;
        this.foldChange = foldChange;
        this.fdrCorrected = fdrCorrected;
        this.bonferroniCorrected = bonferroniCorrected;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getMaxGroupMeans() {
        return maxGroupMean;
    }

    @Override
    public double getPValue() {
        return pValue;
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
    public double getFDRCorrectedPValue() {
        return fdrCorrected;
    }

    @Override
    public double getBonferroniCorrectedPValue() {
        return bonferroniCorrected;
    }

    /**
     * Returns the first annotation stored under the gene ontology identifier key. A non-String
     * value is converted with toString, and a missing one gives null.
     */
    public String getGeneOntologyIdentifier() {
        Object annotationValue = getFirstAnnotation(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER);
        if (annotationValue != null && !(annotationValue instanceof String))
            return annotationValue.toString();
        return (String) annotationValue;
    }

    /**
     * Compares field by field; EqualsBuilder compares doubles by their bit patterns, so two NaN
     * values count as equal. The annotation arrays are compared element by element.
     */
    public boolean sameContentsAs(StatisticalComparisonTableEntryImpl other) {
        return new EqualsBuilder()
                .append(name, other.name)
                .append(maxGroupMean, other.maxGroupMean)
                .append(pValue, other.pValue)
                .append(log2FoldChange, other.log2FoldChange)
                .append(foldChange, other.foldChange)
                .append(fdrCorrected, other.fdrCorrected)
                .append(bonferroniCorrected, other.bonferroniCorrected)
                .append(annotations, other.annotations)
                .isEquals();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        StatisticalComparisonTableEntryImplValue value = new StatisticalComparisonTableEntryImplValue();
        value.name = name;
        value.pValue = pValue;
        value.bonferroni = bonferroniCorrected;
        value.fdr = fdrCorrected;
        value.foldChange = foldChange;
        value.foldChangeLog2 = log2FoldChange;
        value.maxGroupMean = maxGroupMean;
        Object[] readOnlyAnnotations = getAnnotationsForReading();
        // The shared NO_ANNOTATIONS marker is written as null, and restoreState maps null back to
        // that same marker.
        value.annotations = readOnlyAnnotations == NO_ANNOTATIONS ? null : readOnlyAnnotations;
        return value;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        StatisticalComparisonTableEntryImplValue value = (StatisticalComparisonTableEntryImplValue) o;
        this.name = value.name;
        this.pValue = value.pValue;
        this.bonferroniCorrected = value.bonferroni;
        this.fdrCorrected = value.fdr;
        this.foldChange = value.foldChange;
        this.log2FoldChange = value.foldChangeLog2;
        this.maxGroupMean = value.maxGroupMean;
        this.annotations = value.annotations == null ? NO_ANNOTATIONS : value.annotations;
        // The count is taken as half the array length, so an array of six slots gives three
        // annotations.
        this.annotationCount = annotations.length / 2;
    }

    /**
     * Registers the mapping from the persisted value class back to this class. Each value becomes
     * a new entry filled by restoreState.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<StatisticalComparisonTableEntryImplValue>(StatisticalComparisonTableEntryImpl.class, StatisticalComparisonTableEntryImplValue.class) {
        @Override
        public Replaceable getReplacementFor(StatisticalComparisonTableEntryImplValue statisticalComparisonTableEntryImplValue) {
            StatisticalComparisonTableEntryImpl replacement = new StatisticalComparisonTableEntryImpl();
            try {
                replacement.restoreState(statisticalComparisonTableEntryImplValue);
            } catch (ObjectStreamException e) {
                // getReplacementFor declares no checked exceptions, so a failed restore is
                // rethrown as an unchecked persistence exception.
                throw new PersistenceExceptionUnchecked(e);
            }
            return replacement;
        }
    };

}
