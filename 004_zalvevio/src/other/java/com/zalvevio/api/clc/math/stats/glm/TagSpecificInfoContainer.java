package com.zalvevio.api.clc.math.stats.glm;

import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Factor;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Group;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemBuilderImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTableBuilder;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.AnnotationTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ChromosomeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.RegionTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Utility for tracking data specific to this tag/track item.
 */
public final class TagSpecificInfoContainer {

    /**
     * Dividing a natural-log difference by this gives log2, e.g. 0.693 / LOG_2 = 1.0.
     */
    private static final double LOG_2 = Math.log(2);
    private final Tag tag;
    private Responses responses;
    private Responses adjustedResponses;
    /**
     * Group means are taken from this measure, while filtering uses the raw responses.
     */
    private final Responses expressionMeasureForGroupMeans;
    private final List<ClcKeyValue> annotations = new ArrayList<>();

    /**
     * Stays null until setEnsembleElementFullModel is called. The solver and dispersion getters
     * need it set first.
     */
    private GlmEnsemble.EnsembleElement h1Model;
    /**
     * Stays null until setEnsembleElementReducedModel is called.
     */
    private GlmEnsemble.EnsembleElement h0Model;
    /**
     * Fixed at construction from the responses and not recomputed if they change later.
     */
    private final boolean isFilteredOut;

    TagSpecificInfoContainer(Tag tag, Responses responses, Responses expressionMeasureForGroupMeans) {
        this.tag = tag;
        this.responses = responses;
        this.expressionMeasureForGroupMeans = expressionMeasureForGroupMeans;
        isFilteredOut = isFiltered(responses);
    }

    /**
     * Get the name of the tag.
     *
     * @return the name of the tag
     */
    public String getName() {
        return tag.getName();
    }

    /**
     * Check the count - if they are all zero.
     *
     * @param responses tag specific {@link Responses} object
     * @return true if the responses are zero else false
     */
    private boolean isFiltered(Responses responses) {
        // Starts true, so an empty response array counts as filtered out.
        boolean isFiltered = true;
        double[] counts = responses.getValues();
        for (double v : counts) {
            // -0.0 equals 0 and is treated as zero. NaN is never equal to 0, so a NaN count keeps
            // the tag unfiltered.
            if (v != 0) {
                isFiltered = false;
                break;
            }
        }
        return isFiltered;
    }

    /**
     * Used to create a container that will share data with another container. Data that is common to
     * multiple counts containers will be shared by this method.
     *
     * @param other the container which we get data from
     * @return a new {@link TagSpecificInfoContainer} object
     */
    public static TagSpecificInfoContainer createWithSharedData(TagSpecificInfoContainer other) {
        // The new container gets the tag, responses and expression measure by reference. Models,
        // adjusted responses and annotations start out null or empty.
        return new TagSpecificInfoContainer(other);
    }

    /**
     * The constructor used by {@link TagSpecificInfoContainer#createWithSharedData(TagSpecificInfoContainer other)}
     *
     * @param other a different Container from which the shared data will be retrieved
     */
    private TagSpecificInfoContainer(TagSpecificInfoContainer other) {
        this.tag = other.tag;
        this.responses = other.responses;
        this.expressionMeasureForGroupMeans = other.expressionMeasureForGroupMeans;
        // Computed from the same responses, so this flag always matches the one in other.
        this.isFilteredOut = isFiltered(responses);
    }

    /**
     * Collect data from a factor in a tag/track items to a StatisticalComparisonTableBuilder.
     *
     * @param builder        builder to put data in
     * @param calc           the method to generate the data
     * @param factor         factor, e.g. gender
     * @param sampleIndexMap index map giving the samples in each group
     * @param g1             the first group to compare
     * @param g2             the second group to compare
     *
     * @see StatisticalCalculation
     */
    public void addStatisticalTableInputEntry(
            StatisticalComparisonTableBuilder builder,
            StatisticalCalculation calc,
            Factor factor,
            Map<Group, List<Integer>> sampleIndexMap,
            Group g1,
            Group g2) {

        // The row opened here is closed by endRow at the end of this method.
        final StatisticalComparisonTableBuilder.StatisticalComparisonTableEntryBuilder rowBuilder = builder.beginRow();
        rowBuilder.setName(tag.getName());

        if (tag.hasValueFor(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER)) {
            rowBuilder.addAnnotation(
                    new ClcKeyValue(
                            GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER,
                            tag.getValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER)));
        } else {
            // The GO column is always filled, with the tag name as the fallback value.
            rowBuilder.addAnnotation(
                    new ClcKeyValue(
                            GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER,
                            // if no GO term can be found use the gene id
                            tag.getName()));
        }

        // set the max group mean
        final double groupMeans = getMaxGroupMeans(calc, factor, sampleIndexMap, g1, g2);
        // Written even for filtered-out tags, since it needs no fitted model.
        rowBuilder.setMaxGroupMean(groupMeans);
        // set the p value (NaN for filtered out tags)
        final double pValue = isFilteredOut ? Double.NaN : getPvalue(calc, factor, g1);
        rowBuilder.setPValue(pValue);

        // set the log2FoldChange
        final List<Group> groups = factor.getGroups();
        // Filtered-out tags skip the model calls, so they need no fitted models for this row.
        final double log2FoldChange = isFilteredOut ? Double.NaN : getLog2FoldChange(calc, factor, groups, g1, g2);
        rowBuilder.setLog2FoldChange(log2FoldChange);

        rowBuilder.endRow();
    }

    /**
     * @param calc           the method to generate the data
     * @param factor         factor, e.g. gender
     * @param sampleIndexMap index map giving the samples in each group
     * @param firstGroup     the first group to compare
     * @param secondGroup    the second group to compare
     * @return a new instance of {@link StatisticalComparisonTrackItem}
     *
     * @see StatisticalCalculation
     */
    public StatisticalComparisonTrackItem createStatisticalItem(
            StatisticalCalculation calc,
            Factor factor,
            Map<Group, List<Integer>> sampleIndexMap,
            Group firstGroup,
            Group secondGroup) {

        // set the log2FoldChange
        final List<Group> groups = factor.getGroups();

        // The tag must hold a Region under REGION, otherwise the cast fails.
        final StatisticalComparisonTrackItemBuilderImpl builder = new StatisticalComparisonTrackItemBuilderImpl(
                tag.getName(),
                (Region) tag.getValue((TagPropertyEnum) RegionTagPropertyEnum.REGION));

        final double pValue = isFilteredOut ? Double.NaN : getPvalue(calc, factor, firstGroup);
        // Fold change is computed before annotations are copied below. LIKELIHOOD_RATIO adds its
        // "Largest fold change" annotation during this call, and it would be missed if the order
        // changed.
        final StatisticalComparisonTrackItem.Builder finalBuilder = builder.withPValue(pValue)
                .withLog2FoldChange(isFilteredOut ? Double.NaN : getLog2FoldChange(calc, factor, groups, firstGroup, secondGroup))
                .withMaxGroupMeans(getMaxGroupMeans(calc, factor, sampleIndexMap, firstGroup, secondGroup));

        // add every annotation that is a known database identifier
        if (tag.hasValueFor(AnnotationTagPropertyEnum.ANNOTATIONS)) {
            // The cast goes through a raw List because the stored value's static type is not
            // List<ClcKeyValue>.
            @SuppressWarnings("unchecked") final List<ClcKeyValue> values = (List<ClcKeyValue>) (List) tag.getValue(AnnotationTagPropertyEnum.ANNOTATIONS);
            for (final ClcKeyValue annotation : values) {
                final Pair<?, ?> identified =
                        DatabaseIdentifierTagPropertyTools.identify(annotation);
                // Only annotations that identify as a database identifier are kept, and their keys
                // are translated.
                if (identified != null && identified.getLeft() != null) {
                    finalBuilder.withAnnotation(correctKeyValue(annotation));
                }
            }
        }

        final StatisticalComparisonTrackItem retVal = finalBuilder.finish();
        // Container annotations are added to the finished item. Table rows never receive them.
        for (final ClcKeyValue value : annotations) {
            retVal.addAnnotation(value.getKey(), value.getValue());
        }
        return retVal;
    }

    private static final ClcKeyValue correctKeyValue(ClcKeyValue keyValue) {
        // Only the key is translated; the value is passed through unchanged.
        return new ClcKeyValue(DatabaseIdentifierTagPropertyTools.translateFromBrownieKey(keyValue.getKey()),
                keyValue.getValue());
    }

    /**
     * Set the ensemble element for the full model.
     *
     * @param ensembleElement the element for the full model
     */
    void setEnsembleElementFullModel(GlmEnsemble.EnsembleElement ensembleElement) {
        this.h1Model = ensembleElement;
    }

    /**
     * Set the ensemble element for the reduced model.
     *
     * @param ensembleElement the element for the reduced model
     */
    void setEnsembleElementReducedModel(GlmEnsemble.EnsembleElement ensembleElement) {
        this.h0Model = ensembleElement;
    }

    /**
     * Get the responses of this element.
     *
     * @return the responses
     */
    public Responses getResponses() {
        return responses;
    }

    /**
     * Get the chromosome of this element.
     *
     * @return the chromosome containing this tag
     */
    public Chromosome getChromosome() {
        return (Chromosome) tag.getValue((TagPropertyEnum) ChromosomeTagPropertyEnum.CHROMOSOME);
    }

    /**
     * Get the full model solver.
     *
     * @return the solver for the full model
     */
    public GlmSolver getAlternativeHypothesisSolver() {
        // Requires setEnsembleElementFullModel to have been called.
        return h1Model.getSolver();
    }

    /**
     * Get the reduced model solver.
     *
     * @return the solver for the reduced model
     */
    public GlmSolver getNullHypothesisSolver() {
        return h0Model.getSolver();
    }

    /**
     * Get the refined dispersion.
     *
     * @return the dispersion of the full model
     */
    public double getAlternativeHypothesisDispersionRefined() {
        return h1Model.getDispersionRefined();
    }

    /**
     * Get the refined dispersion.
     *
     * @return the dispersion of the reduced model
     */
    public double getNullHypothesisDispersionRefined() {
        return h0Model.getDispersionRefined();
    }

    /**
     * Get a flag indicating whether this tag/track item was filtered out because all its responses are zero.
     *
     * @return true if filtered out, false otherwise
     */
    public boolean isFilteredOut() {
        return isFilteredOut;
    }

    /**
     * Get the adjusted responses.
     *
     * @return adjusted responses
     */
    public Responses getAdjustedResponses() {
        // Null until setAdjustedResponses is called.
        return adjustedResponses;
    }

    /**
     * Calculate the mean of the given group.
     *
     * @param g1             one group
     * @param sampleIndexMap map from group to its sample indices
     * @return the mean of the group
     */
    double getMean(Group g1, Map<Group, List<Integer>> sampleIndexMap) {
        // get all values of counts
        final double[] counts = expressionMeasureForGroupMeans.getValues();
        // calculate mean for the group
        double c1 = 0.0;
        // Counts samples as a double so the division below is floating point.
        double m1 = 0.0;
        final List<Integer> indices1 = sampleIndexMap.get(g1);
        // A group missing from the map gives a null list and a NullPointerException here.
        for (Integer i1 : indices1) { // get values in the group
            c1 += counts[i1];
            m1++;
        }
        // An empty index list gives 0.0 / 0.0 = NaN. Counts 2, 4 and 9 give 5.0.
        c1 = c1 / m1;

        return c1;
    }

    /**
     * Calculate log2 fold change
     *
     * @param factor factor, e.g. gender
     * @param g1     first group
     * @param g2     the second group
     * @return the ratio between the mean of both groups
     */
    double calculateLog2FoldChange(Factor factor, Group g1, Group g2) {
        // Coefficients are read without a dispersion argument, unlike the Wald p-value path.
        final List<GlmCoefficient> coef = h1Model.getSolver().getCoefficients();
        double mux = 0.0;
        double muy = 0.0;
        int nnull = 0;
        GlmCoefficient contrast = null;
        // A group without a coefficient contributes 0, i.e. it acts as the intercept level. For
        // example, g1 = 1.386 with g2 absent gives (1.386 - 0) / LOG_2 = 2.0.
        if ((contrast = findCoefficient(factor, g2, coef)) != null) { // get mean of group two
            muy = contrast.getCoefficient();
        } else { // add to null if group can't be found
            nnull += 1;
        }
        if ((contrast = findCoefficient(factor, g1, coef)) != null) { // get mean of group one
            mux = contrast.getCoefficient();
        } else { // add to null if group can't be found
            nnull += 1;
        }
        if (nnull == 2) { // since we only compare two groups we should never have two nulls
            // Both coefficients may be missing only when the two groups share a name, which
            // returns 0.
            if (!g1.getName().equals(g2.getName())) {
                throw new IllegalStateException(String.format("Groups %s and %s could not be found, but only one of them can be in the intercept.", g1.getName(), g2.getName()));
            }
        }
        // A positive value means g1 lies above g2.
        return (mux - muy) / LOG_2;
    }

    /**
     * Get the p-value based on the full model.
     *
     * @param calc  a chosen calculation
     * @param group a group
     * @return the p-value
     */
    double getPvalue(StatisticalCalculation calc, Factor factor, Group group) {
        return calc.getPvalue(this, factor, group);
    }

    /**
     * Calculate log2 fold change from full model.
     *
     * @param calc    a chosen calculation
     * @param factor  a factor
     * @param groups  the groups in the factor
     * @param group1  first group
     * @param group2  the second group
     * @return the ratio between the mean of the two groups
     */
    private double getLog2FoldChange(StatisticalCalculation calc, Factor factor, List<Group> groups, Group group1, Group group2) {
        return calc.getLog2FoldChange(this, factor, groups, group1, group2);
    }

    /**
     * Get the max group mean as defined by the chosen calculation.
     *
     * @param calc           a chosen calculation
     * @param factor         a factor
     * @param sampleIndexMap the map from group to its sample indices
     * @param g1             first group
     * @param g2             second group
     * @return The maximum group mean
     */
    private double getMaxGroupMeans(
            StatisticalCalculation calc,
            Factor factor,
            Map<Group, List<Integer>> sampleIndexMap,
            Group g1,
            Group g2) {
        return calc.getMaxGroupMeans(this, factor, sampleIndexMap, g1, g2);
    }

    /**
     * Get coefficient for certain factor and group.
     *
     * @param factor a factor
     * @param group  a group
     * @param coef   a list of coefficients
     * @return the coefficient for pair factor/group or null
     */
    GlmCoefficient findCoefficient(Factor factor, Group group, List<GlmCoefficient> coef) {
        final String factorName = StatisticalAnalysisGlmTools.getGlmCoefficientName(factor, group);
        for (GlmCoefficient nde : coef) {
            // Names are built from the factor and group, and the first match wins.
            if (nde.getName().equals(factorName)) {
                return nde;
            }
        }

        // Returned when no coefficient carries the generated name.
        return null;
    }

    /**
     * Add an annotation to the tag container that can be used for track wrapping items
     *
     * @param key   the key for the annotation
     * @param value the value for the annotation
     */
    void addAnnotation(Object key, Object value) {
        // Entries are appended with no duplicate check and surface only on track items.
        annotations.add(new ClcKeyValue(key, value));
    }

    /**
     * Set the adjusted responses.
     *
     * @param adjusted the adjusted response values
     */
    void setAdjustedResponses(double[] adjusted) {
        // The adjusted values keep the raw responses' name, so responses must be set.
        adjustedResponses = new Responses(responses.getName(), adjusted);
    }

}
