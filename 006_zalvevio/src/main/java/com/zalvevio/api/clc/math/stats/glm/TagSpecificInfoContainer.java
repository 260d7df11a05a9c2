/*
 * Holds one tag's responses and its fitted full (H1) and reduced (H0) GLM elements, and turns them
 * into a statistical comparison table row or a comparison item. The filter flag is fixed at
 * construction and is true when every raw response is exactly zero. Fitting code then sets the two
 * ensemble elements, and optionally adjusted responses and extra annotations, through
 * package-level setters. The output methods pass this object to a StatisticalCalculation, which
 * can call back into getMean, calculateLog2FoldChange and findCoefficient. The solver and
 * dispersion getters dereference the models directly, so they need the matching setter to have run
 * first.
 */
package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Factor;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Group;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.DbQualifierKey;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItemBuilderImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemBuilderImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTableBuilder;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.AnnotationTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ChromosomeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.RegionTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.stat.StatUtils;

/**
 * Class to store gene-specific information for a linear model fit.
 * 
 * This also includes functionality to extract sufficient statistics used for formation of a statistical effect table.
 */
public final class TagSpecificInfoContainer {

    /**
     * Natural log of 2, used as the divisor that turns a difference of natural-log coefficients
     * into a log2 fold change.
     */
    private static final double LOG_2 = Math.log(2.0);

    private final Tag tag;
    /**
     * Raw responses; the filter flag and getMeanRawValues both read these.
     */
    private Responses responses;
    private Responses adjustedResponses;
    /**
     * Values averaged per group by getMean, kept apart from the raw responses so that group means
     * can use a different measure.
     */
    private final Responses expressionMeasureForGroupMeans;
    /**
     * Null until setEnsembleElementFullModel runs; calculateLog2FoldChange reads its solver's
     * coefficients.
     */
    private GlmEnsemble.EnsembleElement h1Model;  // full model H1
    private GlmEnsemble.EnsembleElement h0Model; // reduced model H0
    /**
     * Extra annotations from addAnnotation; only createStatisticalItem emits them, after the tag's
     * own annotations.
     */
    private final List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>();

    /**
     * Decides whether the p-value and fold change are reported as NaN instead of being computed.
     */
    private final boolean isFilteredOut;

    TagSpecificInfoContainer(Tag tag, Responses responses, Responses expressionMeasureForGroupMeans) {
        super();
        this.tag = tag;
        this.responses = responses;
        this.expressionMeasureForGroupMeans = expressionMeasureForGroupMeans;
        this.isFilteredOut = isFiltered(responses);
    }

    public String getName() {
        return tag.getName();
    }

    /**
     * Returns true unless some value is non-zero, so an empty array also counts as filtered; for
     * {0, 0, 3} the loop stops at the third value and returns false.
     */
    private boolean isFiltered(Responses responses) {
        boolean filtered = true;
        for (double response : responses.getValues()) {
            if (response != 0.0) {
                filtered = false;
                break;
            }
        }
        return filtered;
    }

    /**
     * Creates a new {@link TagSpecificInfoContainer} with the parameter as the template to be copied/inherited from.
     * 
     * This method should only be used when it is ensured that the template is NOT going to change its internal data,
     * as the new object will inherit all of the template's fixed values.
     * 
     * @param from container to copy shared data from
     * @return new instance
     */
    public static TagSpecificInfoContainer createWithSharedData(TagSpecificInfoContainer from) {
        // The copy shares the tag and both response objects but starts with no models, no adjusted
        // responses and an empty annotation list, so it must be fitted on its own.
        return new TagSpecificInfoContainer(from);
    }

    /**
     * Takes the same references rather than copies; the filter flag is recomputed from the shared
     * responses and so matches the template's.
     */
    private TagSpecificInfoContainer(TagSpecificInfoContainer geneResult) {
        this.tag = geneResult.tag;
        this.responses = geneResult.responses;
        this.expressionMeasureForGroupMeans = geneResult.expressionMeasureForGroupMeans;
        this.isFilteredOut = isFiltered(responses);
    }
    
    
    
    /**
     * Starts a row, fills the name, annotations, max group mean, p-value and log2 fold change,
     * then ends it; endRow must come last so that the row is complete.
     */
    public void addStatisticalTableInputEntry(StatisticalComparisonTableBuilder tableBuilder, StatisticalCalculation statistics, 
        Factor factor,
        Map<Group, List<Integer>> samplesOfGroups, 
        Group groupOfInterest, Group controlGroup) {
        
        StatisticalComparisonTableBuilder.StatisticalComparisonTableEntryBuilder rowBuilder = tableBuilder.beginRow();
        
        rowBuilder.setName(tag.getName());
        
        // without a gene ontology identifier on the tag, the tag name is used as identifier annotation
        if (tag.hasValueFor(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER)) {
            rowBuilder.addAnnotation(new ClcKeyValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER, tag.getValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER)));
        } else {
            rowBuilder.addAnnotation(new ClcKeyValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER, tag.getName()));
        }
        
        if (tag.hasValueFor(AnnotationTagPropertyEnum.ANNOTATIONS)) {
            // The raw double cast assumes every element is a ClcKeyValue; any other element type
            // would fail with a ClassCastException inside the loop.
            @SuppressWarnings("unchecked")
            List<ClcKeyValue> existingAnnotations = (List<ClcKeyValue>) (List) tag.getValue(AnnotationTagPropertyEnum.ANNOTATIONS);
            for (ClcKeyValue value : existingAnnotations) {
                rowBuilder.addAnnotation(value);
            }
        }
        
        // Computed even for filtered tags, since group means do not depend on a model.
        double maxGroupMeans = getMaxGroupMeans(statistics, factor, samplesOfGroups, groupOfInterest, controlGroup);
        rowBuilder.setMaxGroupMean(maxGroupMeans);
        
        // A filtered tag never reaches the statistics object and gets NaN instead.
        double pValue = this.isFilteredOut ? Double.NaN : getPvalue(statistics, factor, groupOfInterest);
        rowBuilder.setPValue(pValue);
        
        List<Group> groupList = factor.getGroups();
        double log2FoldChange = this.isFilteredOut ? Double.NaN : getLog2FoldChange(statistics, factor, groupList, groupOfInterest, controlGroup);
        rowBuilder.setLog2FoldChange(log2FoldChange);
        
        rowBuilder.endRow();
    }
    
    /**
     * Computes the same three values as the table row, but builds an item whose annotations are
     * filtered and whose keys are translated.
     */
    public StatisticalComparisonItem createStatisticalItem(StatisticalCalculation statistics, 
        Factor factor,
        Map<Group, List<Integer>> samplesOfGroups, 
        Group groupOfInterest, Group controlGroup){
        
        List<Group> groupList = factor.getGroups();

        double pValue;
        double log2FoldChange;
        if (this.isFilteredOut) {
            pValue = Double.NaN;
            log2FoldChange = Double.NaN;
        } else {
            pValue = getPvalue(statistics, factor, groupOfInterest);
            log2FoldChange = getLog2FoldChange(statistics, factor, groupList, groupOfInterest, controlGroup);
        }
        double maxGroupMeans = getMaxGroupMeans(statistics, factor, samplesOfGroups, groupOfInterest, controlGroup);

        
        String tagName = tag.getName();
        StatisticalComparisonItem.ItemBuilder newItemBuilder;
        // A tag with a region yields a track item; without one, a non-track item named only by the
        // tag.
        Region region = (Region) tag.getValue(RegionTagPropertyEnum.REGION);
        if (region != null) {
            newItemBuilder = new StatisticalComparisonTrackItemBuilderImpl(tagName, region);
        } else {
            newItemBuilder = new StatisticalComparisonNonTrackItemBuilderImpl(tagName);
        }
        newItemBuilder.withPValue(pValue)
                .withLog2FoldChange(log2FoldChange)
                .withMaxGroupMeans(maxGroupMeans);
        
        if (tag.hasValueFor(AnnotationTagPropertyEnum.ANNOTATIONS)) {
            // Only three kinds of annotation pass: recognized database identifiers (with
            // translated keys), Biotype entries and, as a fallback, the gene ID; all others are
            // dropped.
            List<ClcKeyValue> list = (List) tag.getValue(AnnotationTagPropertyEnum.ANNOTATIONS);
            boolean dbRefFound = false;
            ClcKeyValue geneId = null;
            for (ClcKeyValue keyValue : list) {
                Pair<DatabaseIdentifierTagPropertyEnum, String> recognized = DatabaseIdentifierTagPropertyTools.identify(keyValue);
                // An annotation counts as a database reference only when identify returns a pair
                // whose left side is set.
                if (recognized != null && recognized.getLeft() != null) {
                    newItemBuilder.withAnnotation(correctKeyValue(keyValue));
                    dbRefFound = true;
                } else if ("Biotype".equals(keyValue.getKey())) {
                    newItemBuilder.withAnnotation(keyValue);
                } else if (DbQualifierKey.GENE_ID_ANNOTATION_KEY.getStringKey().equals(keyValue.getKey())) {
                    // With several gene ID entries, the last one seen is kept.
                    geneId = keyValue;
                }
            }
            if (!dbRefFound && geneId != null) {
                // if we have no dbRef available, but we do have a gene ID, we add it, but without a db name:
                newItemBuilder.withAnnotation(geneId);
            }
        }
        
        // Appended whether or not the tag is filtered out.
        for (ClcKeyValue annotation : annotations) {
            newItemBuilder.withAnnotation(annotation);
        }
        StatisticalComparisonItem item = newItemBuilder.finish();
        return item;
    }
    
    /**
     * Translates the key of the given key-value from a brownie key to an expression database key.
     * 
     * @param keyValue with brownie-key
     * @return keyValue with expression database key
     */
    private static final ClcKeyValue correctKeyValue(ClcKeyValue keyValue) {
        // Only the key is translated; the value is carried over unchanged.
        Object key = DatabaseIdentifierTagPropertyTools.translateFromBrownieKey(keyValue.getKey());
        return new ClcKeyValue(key, keyValue.getValue());
    }
    
    
    void setEnsembleElementFullModel(GlmEnsemble.EnsembleElement h1Model) {
        this.h1Model = h1Model;
    }

    void setEnsembleElementReducedModel(GlmEnsemble.EnsembleElement h0Model) {
        this.h0Model = h0Model;
    }

    public Responses getResponses() {
        return responses;
    }

    
    public Chromosome getChromosome() {
        return (Chromosome) tag.getValue(ChromosomeTagPropertyEnum.CHROMOSOME);
    }

    public GlmSolver getAlternativeHypothesisSolver() {
        return h1Model.getSolver();
    }

    public GlmSolver getNullHypothesisSolver() {
        return h0Model.getSolver();
    }

    public double getAlternativeHypothesisDispersionRefined() {
        return h1Model.getDispersionRefined();
    }

    public double getNullHypothesisDispersionRefined() {
        return h0Model.getDispersionRefined();
    }

    public boolean isFilteredOut() {
        return isFilteredOut;
    }

    public Responses getAdjustedResponses() {
        return this.adjustedResponses;
    }

    /**
     * Averages the raw responses, not the group-mean measure.
     */
    public double getMeanRawValues() {
        return StatUtils.mean(responses.getValues());
    }

    /**
     * Calculates the mean of the expression measure values of the samples in the group.
     * 
     * @param group
     * @param samplesOfGroups sample indices of each group
     * @return mean of the expression measure values for {@code group}.
     */
    double getMean(Group group, Map<Group, List<Integer>> samplesOfGroups) {
        // Sample indices from samplesOfGroups are positions in this array.
        double[] values = expressionMeasureForGroupMeans.getValues();
        double mean = 0;
        double n = 0;
        // A group missing from the map gives a NullPointerException, and an empty list gives 0/0 =
        // NaN; for values {2, 4, 9} and indices [0, 1] the mean is 3.
        for (int i : samplesOfGroups.get(group)) {
            mean += values[i];
            n++;
        }
        return mean/n;
    }


    /**
     * A group with no H1 coefficient contributes 0, as the group absorbed by the intercept; e.g.
     * interest coefficient 1.386 and an absent baseline give 1.386 / 0.693 = 2.
     */
    double calculateLog2FoldChange(Factor factor, Group groupOfInterest, Group baselineGroup) {
        List<GlmCoefficient> coefficients = this.h1Model.getSolver().getCoefficients();
        double groupOfInterestLogFC = 0;
        double baselineGroupLogFC = 0;
        int interceptCoefficientCount = 0;

        if (findCoefficient(factor, baselineGroup, coefficients) != null) {
            baselineGroupLogFC = findCoefficient(factor, baselineGroup, coefficients).getCoefficient();
        } else {
            interceptCoefficientCount++;
        }
        if (findCoefficient(factor, groupOfInterest, coefficients) != null) {
            groupOfInterestLogFC = findCoefficient(factor, groupOfInterest, coefficients).getCoefficient();
        } else {
            interceptCoefficientCount++;
        }

        // Both groups may lack a coefficient only when they share a name, in which case the result
        // is 0.
        if (interceptCoefficientCount == 2 && !groupOfInterest.getName().equals(baselineGroup.getName())) {
            throw new IllegalStateException(String.format("Groups %s and %s could not be found, but only one of them can be in the intercept.", groupOfInterest.getName(), baselineGroup.getName()));
        }

        // /LOG_2 changes base to 2 instead of natural logarithm
        return (groupOfInterestLogFC - baselineGroupLogFC) / LOG_2;
    }

    /**
     * The statistics object receives this container and may read its models and responses to form
     * the p-value.
     */
    double getPvalue(StatisticalCalculation statistics, Factor factor, Group groupOfInterest) {
        return statistics.getPvalue(this, factor, groupOfInterest);
    }

    private double getLog2FoldChange(StatisticalCalculation statistics, Factor factor, List<Group> groupList, Group groupOfInterest, Group baselineGroup) {
        return statistics.getLog2FoldChange(this, factor, groupList, groupOfInterest, baselineGroup);
    }

    private double getMaxGroupMeans(StatisticalCalculation statistics, Factor factor, Map<Group, List<Integer>> samplesOfGroups, Group groupOfInterest, Group baselineGroup) {
        return statistics.getMaxGroupMeans(this, factor, samplesOfGroups, groupOfInterest, baselineGroup);
    }

    /**
     * Builds the expected coefficient name from the factor and group and returns the first
     * coefficient with exactly that name, or null when none matches.
     */
    GlmCoefficient findCoefficient(Factor factorOfInterest, Group groupOfInterest, List<GlmCoefficient> coefficients) {
        String coefficientName = StatisticalAnalysisGlmTools.getGlmCoefficientName(factorOfInterest, groupOfInterest);
        GlmCoefficient coefficientForPvalue = null;
        for (GlmCoefficient coefficient : coefficients) {
            if (coefficient.getName().equals(coefficientName)) {
                coefficientForPvalue = coefficient;
                break;
            }
        }
        return coefficientForPvalue;
    }

    /**
     * Stored in insertion order; duplicates are kept.
     */
    void addAnnotation(Object key, Object obj) {
        this.annotations.add(new ClcKeyValue(key, obj));
    }

    void setAdjustedResponses(double[] adjustedResponses) {
        // Wraps the values under the raw responses' name; each call replaces the previous adjusted
        // responses.
        this.adjustedResponses = new Responses(responses.getName(), adjustedResponses);
    }
}
