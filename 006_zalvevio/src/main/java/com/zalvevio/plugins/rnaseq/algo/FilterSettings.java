package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.genomics.base.rnaseq.heatmap.HeatMapExpressionTools;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Filter modes. Each filter returns feature indexes with skippedFeatures removed. The result is in
 * ascending index order, except when THRESHOLD has to cut, where it follows decreasing dispersion.
 */
public enum FilterSettings implements Named, Described {
    NONE("No filtering", "No filtering used.") {

    /**
     * All features of the input except the skipped ones.
     *
     * @param parameters used parameters
     * @param tp input expression counts
     * @param originalValues log ratio transformed expression values
     * @param skippedFeatures set of features that should not be included in the output
     * @return indexes of features filtered by {@code FilterParameters settings}
     */
        @Override
        public List<Integer> filter(FilterParameters parameters, ApplicationContext context, TagProvider tp, double[][] originalValues, Set<Integer> skippedFeatures) {
            // Keeps every index from 0 to tp.getNames().size() - 1 that is not skipped.
            return IntStream.range(0, tp.getNames().size()).boxed()
                    .filter(i -> !skippedFeatures.contains(i))
                    .collect(Collectors.toList());
        }
    },


    THRESHOLD("Fixed number of features", "A maximum number of features are used for the algorithm."){

    /**
     * Features used in algorithm based on keeping the top index of dispersion based on a user defined number of features to keep.
     * Additionally a minimum count threshold ensures some foundation in expression data
     *
     * @param parameters used parameters
     * @param tp input expression counts
     * @param originalValues log ratio transformed expression values
     * @param skippedFeatures set of features that should not be included in the output
     *
     * @return indexes of features filtered by {@code FilterParameters settings}
     */

        @Override
        public List<Integer> filter(FilterParameters parameters, ApplicationContext context, TagProvider tp, double[][] originalValues, Set<Integer> skippedFeatures) {
            Null.check(parameters.featureThreshold.get(), parameters.minCounts.get());

            final double cutoff = (double) parameters.minCounts.get();
            final int threshold = parameters.featureThreshold.get();
            // originalValues is indexed [sample][feature], so at least one sample row is required.
            final int originalFeatureCount = originalValues[0].length;

            // features exceeding the minimum count in at least one sample
            final List<Integer> indexesMinFreq  = IntStream.range(0, originalFeatureCount).boxed()
                    .filter(i -> !skippedFeatures.contains(i) && Arrays.stream(originalValues).anyMatch(c -> c[i] > cutoff))
                    .collect(Collectors.toList());

            // keep only the features with the highest index of dispersion
            if(indexesMinFreq.size() > threshold){
                // filters values from original values and perform indexOfDispersion on them
                final List<Double> indexOfDispersion = indexesMinFreq.stream()
                        .map(i -> {
                            // Collects one feature's values across all samples.
                            final double[] values = Arrays.stream(originalValues).mapToDouble(t -> t[i]).toArray();
                            return HeatMapExpressionTools.getIndexOfDispersion(values);
                        })
                        .collect(Collectors.toList());

                //sort indexes by values of index of dispersion.
                final List<Integer> indexesDecreasingOrderOfIndexOfDispersion = IntStream.range(0, indexesMinFreq.size()).boxed()
                        .sorted((i1, i2) -> indexOfDispersion.get(i2).compareTo(indexOfDispersion.get(i1)))
                        // reverse order - i.e. decreasing index of dispersion
                        .collect(Collectors.toList());

                // Takes the first threshold entries. For example, with 100 passing features and
                // threshold 25, this returns 25 original indexes, highest dispersion first.
                return IntStream.range(0, threshold)
                        .mapToObj(i -> indexesMinFreq.get(indexesDecreasingOrderOfIndexOfDispersion.get(i)))
                        .collect(Collectors.toList());
            }
            // When no more than threshold features pass, all of them are returned in ascending
            // index order.
            return indexesMinFreq;
        }
    },


    STATISTICS("Filter by statistics", "A statistical comparison is used to create some cutoffs for the filtering"){

    /**
     * Features used in algorithm based on filtering input based on statistical comparison. Algorithm filters on both fold change and p-value.
     *
     * @param parameters used parameters
     * @param tp input expression counts
     * @param originalValues log ratio transformed expression values
     * @param skippedFeatures set of features that should not be included in the output
     *
     * @return indexes of features filtered by {@code FilterParameters settings}
     * @throws AlgoWarningException on incompatible {@code StatisticalComparison} track with the input
     */

        @Override
        public List<Integer> filter(FilterParameters parameters, ApplicationContext context, TagProvider tp, double[][] originalValues, Set<Integer> skippedFeatures) throws AlgoWarningException {
            Null.check(parameters.statisticalComparison.get(),
                    parameters.minFoldChange.get(),
                    parameters.pValueMax.get(),
                    parameters.pValueType.get());

            final StatisticalComparison scTrack= (StatisticalComparison) parameters.statisticalComparison.getClcObject(context);
            final Double foldChangeThreshold= parameters.minFoldChange.get();
            final Double pValueThreshold= parameters.pValueMax.get();

            // Incompatible input is reported as an AlgoWarningException rather than an empty
            // result.
            if(!scTrack.asTagProvider().compatibleWith(tp)){
                throw new AlgoWarningException("The statistical comparison track is not compatible with the supplied samples");
            }

            final List<Double> pValues = scTrack.asTagProvider().getColumn(parameters.pValueType.get());
            final List<Double> foldChange = scTrack.asTagProvider().getColumn(EffectSizeTagPropertyEnum.FOLD_CHANGE);

            // Indexes are row positions in the comparison, which compatibleWith is relied on to
            // align with tp. Both bounds are inclusive: p = 0.05 passes a 0.05 threshold. The
            // absolute value lets a fold change of -2.0 pass a minimum of 1.5.
            return IntStream.range(0, pValues.size()).filter(i -> pValues.get(i) <= pValueThreshold && Math.abs(foldChange.get(i)) >= foldChangeThreshold && !skippedFeatures.contains(i)).boxed().collect(Collectors.toList());
        }
    },


    SPECIFICS("Specify features", "A number of features are used for filtering."){

        /**
         * Algorithm for filtering based on user defined features.
         * @param parameters used parameters
         * @param tp input expression counts
         * @param originalValues log ratio transformed expression values
         * @param skippedFeatures set of features that should not be included in the output
         * @return indexes of features filtered by {@code FilterParameters settings}
         */
        @Override
        public List<Integer> filter(FilterParameters parameters, ApplicationContext context, TagProvider tp, double[][] originalValues, Set<Integer> skippedFeatures) {
            List<String> trackNames;
            // When a feature track is set, it is used and lockedNames is ignored.
            if(parameters.featureTrack.get() != null) {
                final FeatureTrack featureTrack = (FeatureTrack) parameters.featureTrack.getClcObject(context);
                trackNames = CreateHeatMapForRnaSeqAlgo.getNamesFromFeatureTrack(featureTrack);
            }else {
                Null.check(parameters.lockedNames.get());
                // "a, b;c  d" splits into a, b, c and d. Empty tokens, such as the one from
                // leading whitespace, are dropped.
                trackNames = Arrays.stream(parameters.lockedNames.get().split("\\s+|\\s*;\\s*|\\s*,\\s*"))
                .filter(x -> x!= null && x.length() > 0)
                .collect(Collectors.toList());
            }
            final List<String> names = tp.getNames();

            // Names must match exactly and are case sensitive. Listed names that are not in the
            // input are ignored without notice, and the result is in ascending index order.
            return IntStream.range(0, names.size()).filter(i -> trackNames.contains(names.get(i)) && !skippedFeatures.contains(i)).boxed().collect(Collectors.toList());
        }
    };


    /**
     * This is the display label returned by getName. It differs from Enum.name(), which still
     * returns the constant identifier.
     */
    String name;
    String description;

    FilterSettings(String name, String description){
        this.name = name;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }
    /**
     * Returns the indexes of the features to keep. Indexes in skippedFeatures are never included.
     */
    public abstract List<Integer> filter(FilterParameters parameters, ApplicationContext context, TagProvider tp, double[][] originalValues, Set<Integer> skippedFeatures) throws AlgoWarningException;
}
