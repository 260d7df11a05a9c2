/*
 * Defines the parameter keys for an expression-feature filtering step, sorted into four groups,
 * and checks their values against the input. The `filtering` enum key chooses one `FilterSettings`
 * mode, and each mode has its own keys. The key checker enables only the keys of the chosen mode,
 * and its `validate` posts problems to a handler. `checkParametersAndInput` instead appends
 * problem messages to a caller-supplied list. The constructor must run before `addTo` or
 * `createKeyChecker`, because both read the final key fields it assigns.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.rnaseq.heatmap.HeatMapParameterConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The constructor is package-private, so only code in this package can build the key set, and it
 * does so against a given interpreter and parent group.
 */
public class FilterParameters {

    /**
     * Group for the mode selector; the other three groups each hold the keys of one filtering
     * mode.
     */
    public final ParameterGroup filterSettings;
    public final ParameterGroup filterFeatures;
    public final ParameterGroup filterStatistics;
    public final ParameterGroup filterSpecificGenes;

    /**
     * Chooses which `FilterSettings` mode is applied; every enable and validate decision below
     * branches on its value, and it defaults to THRESHOLD.
     */
    public final EnumKey<FilterSettings> filtering;

    /**
     * Number of features kept by the THRESHOLD mode, bounded below by 2.
     */
    public final IntegerKey featureThreshold;
    /**
     * Per-sample count cutoff for the THRESHOLD mode; it has no range set, so any integer is
     * accepted.
     */
    public final IntegerKey minCounts;

    /**
     * Optional link to at most one statistical comparison, resolved to an object through the
     * application context when needed.
     */
    public final ClcObjectKey statisticalComparison;
    public final DoubleKey minFoldChange;
    public final DoubleKey pValueMax;
    public final EnumKey<PValueTagPropertyEnum> pValueType;

    /**
     * At most one feature track whose feature names define which features the SPECIFICS mode
     * keeps.
     */
    public final ClcObjectKey featureTrack;
    /**
     * Free-text feature names for the SPECIFICS mode, stored as one string and split on
     * whitespace, commas or semicolons when filtering.
     */
    public final StringKey lockedNames;

    /**
     * Each key is bound to the interpreter under a fixed string id, and those ids are what the key
     * checker compares against.
     */
    FilterParameters(AlgoParametersInterpreter interpreter, ParameterGroup topGroup) {
        filterSettings = ParameterGroup.childOf(topGroup, "Filter settings");
        filterFeatures = ParameterGroup.childOf(topGroup, "Keep fixed number of features");
        filterStatistics = ParameterGroup.childOf(topGroup, "Filter by statistics");
        filterSpecificGenes = ParameterGroup.childOf(topGroup, "Specify features");


        // The ids "filtering-type", "threshold", "sc-track" and so on are the persisted names of
        // these parameters.
        filtering = Keys.newEnumKey(interpreter, "filtering-type", FilterSettings.class)
                .inGroup(filterSettings)
                .labelled("Filter settings")
                .defaultsTo(FilterSettings.THRESHOLD)
                .describedAs("Enables various options for filtering of the input.")
                .done();

        featureThreshold = Keys.newIntegerKey(interpreter, "threshold")
                .inGroup(filterFeatures)
                .labelled("Fixed number of features")
                .defaultsTo(25)
                .describedAs("The number of features to keep. " +
                        "The features with the highest coefficient of variation (the ratio of the standard deviation to the mean) will be kept.")
                .minMax(2, Integer.MAX_VALUE)
                .done();

        minCounts = Keys.newIntegerKey(interpreter, "min-counts")
                .inGroup(filterFeatures)
                .labelled("Minimum counts in at least one sample")
                .defaultsTo(10)
                .describedAs("The minimum number of counts allowed in a feature across samples. " +
                        "Any feature with no counts equal or above this value will be filtered.")
                .done();

        // Optional, zero or one object allowed, and restricted to `StatisticalComparison` objects.
        statisticalComparison = Keys.newClcObjectKey(interpreter, "sc-track")
                .inGroup(filterStatistics)
                .allowedType(StatisticalComparison.class)
                .allowedTypesDescription("Statistical comparison")
                .labelled("Statistical comparison")
                .defaultsToNull()
                .optional()
                .withMultiplicity(0, 1)
                .describedAs("A statistical comparison used to enable filtering on p-values and fold change")
                .done();

        minFoldChange = Keys.newDoubleKey(interpreter, "minimum-foldchange")
                .inGroup(filterStatistics)
                .labelled("Minimum absolute fold change")
                .defaultsTo(1.5d)
                .describedAs("Minimum fold change for a feature.")
                .done();

        // The selected p-value column is read from the comparison in the STATISTICS mode.
        pValueType = Keys.newEnumKey(interpreter, "pvalue-type", PValueTagPropertyEnum.class)
                .inGroup(filterStatistics)
                .labelled("Correction")
                .defaultsTo(HeatMapParameterConstants.P_VALUE_TYPE_DEFAULT)
                .describedAs("The type of p-value to filter on.")
                .done();

        pValueMax = Keys.newDoubleKey(interpreter, "maximum-pvalue")
                .inGroup(filterStatistics)
                .labelled("Threshold")
                .defaultsTo(0.05d)
                .describedAs("Maximum p-value")
                .done();

        featureTrack = Keys.newClcObjectKey(interpreter, "f-track")
                .inGroup(filterSpecificGenes)
                .labelled("Feature track")
                .defaultsToNull()
                .allowedTypes(FeatureTrack.class)
                .describedAs("Feature track with features that will be kept. All other features will be filtered out.")
                .withMultiplicity(0, 1)
                .done();

        // Values must match the shared locked-names pattern; the message given is shown when they
        // do not.
        lockedNames = Keys.newStringKey(interpreter, "locked-names")
                .inGroup(filterSpecificGenes)
                .labelled("Keep these features")
                .defaultsToNull()
                .withValueSeparator('\0')
                .matching(HeatMapParameterConstants.LOCKED_NAMES_PATTERN, "can contain a maximum of 10000 characters. If more features are needed, please use the feature track option.")
                .optional()
                .describedAs("Names of features that will be kept. All other features will be removed. " +
                        "Input the names using space, comma, or semicolon as a delimiter.")
                .done();
    }

    /**
     * Registers all nine keys with the container in a single call.
     */
    public void addTo(KeyContainer keys) {
        keys.addKeys(
                filtering,
                featureThreshold,
                minCounts,
                statisticalComparison,
                minFoldChange,
                pValueType,
                pValueMax,
                featureTrack,
                lockedNames
        );
    }

    /**
     * Only the first input is examined, so the list must be non-empty. It is cast to
     * `TagProviderObject` in STATISTICS mode and to `ExpressionData` in SPECIFICS mode, so any
     * other type fails with a cast exception.
     */
    public static void checkParametersAndInput(FilterParameters parameters, List<ClcObject> inputs, List<String> probs, ApplicationContext context) {
        if (parameters.filtering.get().equals(FilterSettings.STATISTICS) && parameters.statisticalComparison != null && parameters.statisticalComparison.getAll() != null) {
            // With two comparisons linked, the message reads "received 2 statistical comparisons"
            // and no compatibility check runs.
            if (parameters.statisticalComparison.getAll().size() > 1) {
                probs.add("Only one statistical comparison is allowed, received " + parameters.statisticalComparison.getAll().size() + " statistical comparisons.");
            } else {
                // The input's and the comparison's tag providers are compared, not their genomes.
                final TagProvider inputProvider = ((TagProviderObject) inputs.get(0)).asTagProvider();
                final TagProvider statisticsProvider = ((TagProviderObject) parameters.statisticalComparison.getClcObject(context)).asTagProvider();

                if (!inputProvider.compatibleWith(statisticsProvider)) {
                    probs.add("The supplied statistical comparison track is not compatible with the selected input objects.");
                }
            }
        }else if (parameters.filtering.get().equals(FilterSettings.SPECIFICS) && parameters.featureTrack != null && parameters.featureTrack.getAll() != null){
            // Same multiplicity rule as above; with zero tracks neither branch adds a message.
            if (parameters.featureTrack.getAll().size() > 1) {
                probs.add("Only one feature track is allowed, received " + parameters.featureTrack.getAll().size() + " feature tracks.");
            } else if (parameters.featureTrack.getAll().size() == 1){
                // Names of the input features, checked below against the track's feature names.
                final List<String> inputNames = ((ExpressionData) inputs.get(0)).asTagProvider().getNames();
                final List<String> featureNames = getNamesFromFeatureTrack((FeatureTrack) parameters.featureTrack.getClcObject(context));

                // Every track name must appear among the input names. Duplicates do not matter,
                // and an empty track always passes.
                if (!inputNames.containsAll(featureNames)) {
                    probs.add("The supplied feature track is not compatible with the selected input objects.");
                }
            }
        }
    }

    /**
     * Walks every chromosome of the track's genome with a cursor and collects each feature's name
     * in cursor order, keeping duplicates.
     */
    private final static List<String> getNamesFromFeatureTrack(FeatureTrack ft){
        final List<String> names = new ArrayList<>();

        for(final Chromosome chr: ft.getGenome().getChromosomes()){
            final TrackCursor<Feature> t = ft.getTracklet(chr).getCursor();
            while(t.hasNext()){
                names.add(t.next().get().getName());
            }
        }
        return names;
    }

    /**
     * The returned checker captures this object's keys and the context, so its decisions follow
     * the current `filtering` value each time it is asked.
     */
    public KeyChecker createKeyChecker(AlgoParameters params, ApplicationContext applicationContext) {
        return new CachingKeyChecker(params) {

            // Key ids owned by each mode; the checker matches keys by their string id.
            private final List<String> thresholdKeys = new ArrayList<>(
                    Arrays.asList(featureThreshold.getKey(),
                            minCounts.getKey())
            );

            private final List<String> statisticalKeys = new ArrayList<>(
                    Arrays.asList(statisticalComparison.getKey(),
                            minFoldChange.getKey(),
                            pValueMax.getKey(),
                            pValueType.getKey())
            );

            private final List<String> specificKeys = new ArrayList<>(
                    Arrays.asList(featureTrack.getKey(),
                            lockedNames.getKey())
            );

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // Any key owned by a mode other than the selected one is disabled. For example,
                // with STATISTICS selected, "threshold" is in `thresholdKeys` and the mode is not
                // THRESHOLD, so it returns false.
                if ((thresholdKeys.contains(key.getKey()) && !filtering.get().equals(FilterSettings.THRESHOLD)) ||
                    (statisticalKeys.contains(key.getKey()) && !filtering.get().equals(FilterSettings.STATISTICS)) ||
                    (specificKeys.contains(key.getKey()) && !filtering.get().equals(FilterSettings.SPECIFICS))) {
                    return false;
                } else if (statisticalKeys.contains(key.getKey()) && filtering.get().equals(FilterSettings.STATISTICS) && !key.getKey().equals(statisticalComparison.getKey()) && statisticalComparison.get() == null) {
                    return false;
                } else {
                    // Keys in no list, such as `filtering` itself, are always enabled.
                    return true;
                }
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // Posting the missing comparison does not stop validation; the later checks still
                // run.
                if (filtering.get().equals(FilterSettings.STATISTICS) && statisticalComparison.get() == null) {
                    handler.postMissingParameter(statisticalComparison);
                }
                // Resolved regardless of mode; the checks below use it only in STATISTICS mode.
                final ClcObject statisticalComparisonClcObject = statisticalComparison.getClcObject(applicationContext);
                ClcObject[] allInput = input.getAllInput();

                // Only the first input is compared, and only when there is at least one.
                if (filtering.get().equals(FilterSettings.STATISTICS) && statisticalComparisonClcObject != null && allInput.length > 0) {
                    final ClcObject inputClcObject = allInput[0];
                    // The genome check applies only when both the comparison and the input are
                    // tracks; in any other case nothing is posted here.
                    if (statisticalComparisonClcObject instanceof Track && inputClcObject instanceof Track) {
                        Track<?> obj = (Track) statisticalComparisonClcObject;
                        Track<?> et = (Track) inputClcObject;
                        if (!obj.getGenome().isCompatible(et.getGenome())) {
                            handler.postInvalidParameter("The supplied statistical comparison track is not compatible with the selected input objects", statisticalComparison);
                        }
                    }
                }

                // SPECIFICS needs a source of names; the error is attached to the mode key, not to
                // either empty key.
                if (filtering.get().equals(FilterSettings.SPECIFICS) && featureTrack.get() == null && lockedNames.get() ==null) {
                    handler.postInvalidParameter("'Specify features' must have either a feature track or a list of features to keep.", filtering);
                }
                
                // Exactly one of the two sources is accepted, so giving both is reported as well.
                if (filtering.get().equals(FilterSettings.SPECIFICS) && featureTrack.get() != null && lockedNames.get()!= null) {
                    handler.postInvalidParameter("'Specify features' must have only a feature track or a list features to keep, not both.", filtering);
                }


                // A feature track is resolved through the context before its genome can be
                // compared.
                if(filtering.get().equals(FilterSettings.SPECIFICS) && featureTrack.get() != null) {
                    final FeatureTrack ft = (FeatureTrack) featureTrack.getClcObject(applicationContext);
                    // An unresolvable track is reported and the method returns, skipping the
                    // genome comparison.
                    if(ft == null){
                        handler.postInvalidParameter("cannot be resolved",featureTrack);
                        return;
                    }
                    // In this branch the first input is assumed to exist and is cast to
                    // `ExpressionTrack`.
                    final ClcObject inputClcObject = allInput[0];
                    final ExpressionTrack et =  (ExpressionTrack) inputClcObject;
                    // The feature track's genome must be compatible with the input track's genome;
                    // otherwise the error is attached to the feature-track key.
                    if(!ft.getGenome().isCompatible(et.getGenome())){
                        handler.postInvalidParameter("The supplied feature track is not compatible with the selected input objects", featureTrack);
                    }
                }
            }
        };
    }
}
