/*
 * Collects the settings for an RNA-seq statistical test: a metadata table given either as an
 * object or as tab-separated text, the factor to test, any confounding factors, the comparison
 * mode, a control group and a thread count. The constructor adds these keys to the inherited key
 * set, then appends the superclass's keys that must come last. createKeyChecker returns a caching
 * checker that enables the control group only in the against-reference mode and validates keys one
 * by one, stopping at the first error it posts. History enrichment either records every key or
 * builds that checker and records only the keys it enables.
 */
package com.zalvevio.api.clc.algo.parameter;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataColumnSelectionKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataColumnSelectionKeyBuilder;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataColumnValueKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataColumnValueKeyBuilder;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataTableObjectKey;
import com.zalvevio.api.clc.algorithm.parameter.keys.MetadataTableObjectKeyBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.GlmComparisons;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableAsMetadataLookup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class StatisticalAnalysisForRnaSeqParameters extends StatisticalAnalysisForRnaParameters {

    /**
     * The two child groups nest under this top-level group: the design group holds the table and
     * factor keys, and the comparisons group holds the mode and control group.
     */
    private final ParameterGroup topGroupAnalysis = ParameterGroup.topLevel("genomes", "Experimental design and comparisons");
    private final ParameterGroup metadataValuesGroup = ParameterGroup.childOf(topGroupAnalysis, "Experimental design");
    private final ParameterGroup comparisonsGroup = ParameterGroup.childOf(topGroupAnalysis, "Comparisons");

    /**
     * Marked mandatory but defaults to null and allows zero values; validation skips the table
     * entirely when it has no value and no provided metadata. The factor keys below draw their
     * column choices from this key.
     */
    public final MetadataTableObjectKey metadataKey = new MetadataTableObjectKeyBuilder(getAlgoParameters(), "metadata-table")
            .labelled("Metadata table")
            .withOptionKey("metadata-table")
            .mandatory()
            .describedAs("Metadata table defining factors and groups for the statistical test")
            .defaultsToNull()
            .withMultiplicity(0, 1)
            .excludeFromWorkflowInput()
            .inGroup(metadataValuesGroup)
            .done();

    /**
     * Hidden in the wizard and unlocked in workflows by default; the checker below never reads
     * this key.
     */
    public final StringKey metadataTsvKey = Keys.newStringKey(this, "metadata-table-tsv")
            .labelled("Metadata table encoded as a tsv")
            .describedAs("Metadata table encoded as a tsv with the first column being the name of the associated input object.")
            .withOptionKey("metadata-table-tsv")
            .defaultsToNull()
            .withMultiplicity(0, 1)
            .inGroup(ParameterGroup.HIDDEN_IN_WIZARD)
            .workflowSettings(WorkflowSettingsForKey.UNLOCKED_IN_WORKFLOWS_BY_DEFAULT)
            .done();

    /**
     * Exactly one column from the table in metadataKey; validation posts it as missing when its
     * value is null.
     */
    public final MetadataColumnSelectionKey referenceFactor = new MetadataColumnSelectionKeyBuilder(getAlgoParameters(), "reffactors", metadataKey)
            .withOptionKey("due-to")
            .mandatory()
            .labelled("Test differential expression due to")
            .describedAs("The chosen factor will be tested for differential expression.")
            .defaultsToNull()
            .withMultiplicity(1, 1)
            .inGroup(metadataValuesGroup)
            .done();


    /**
     * Zero or more columns from the same table; validation rejects a selection that includes the
     * column chosen in referenceFactor.
     */
    public final MetadataColumnSelectionKey confounders = new MetadataColumnSelectionKeyBuilder(getAlgoParameters(), "control-factors", metadataKey)
            .withOptionKey("controlling-for")
            .labelled("While controlling for")
            .describedAs("Factors that will be treated as confounding variables. For example, " +
                    "in a tumor/normal study, a confounding factor might be the sex of an individual.")
            .defaultsToNull()
            .withMultiplicity(0, Integer.MAX_VALUE)
            .inGroup(metadataValuesGroup)
            .done();

    /**
     * Defaults to against-reference, so controlGroup starts out enabled and required.
     */
    public final EnumKey<GlmComparisons> comparisons = Keys.newEnumKey(this, "comparisons", GlmComparisons.class)
            .withOptionKey("comparisons")
            .labelled("Comparisons")
            .describedAs("Select groups to be compared")
            .defaultsTo(GlmComparisons.AGAINSTREFERENCE)
            .inGroup(comparisonsGroup)
            .done();

    /**
     * Its choices are values of the column picked in referenceFactor. The builder marks it
     * optional, but validation still demands exactly one value whenever comparisons is
     * against-reference.
     */
    public MetadataColumnValueKey controlGroup = new MetadataColumnValueKeyBuilder(getAlgoParameters(), "controlGroup", referenceFactor)
            .withOptionKey("control-group")
            .labelled("Control group")
            .withMultiplicity(1, 1)
            .describedAs("The comparison will be carried out against this reference (group name)")
            .inGroup(comparisonsGroup)
            .optional()
            .done();

    public final IntegerKey availableThreadsKey = AvailableThreadsParameters.newAvailableThreadsKey(this);

    public StatisticalAnalysisForRnaSeqParameters(AlgoParameters parameters) {
        super(parameters);
        // The keys from getKeysToBeAddedLast are added in a second call, after this class's own
        // keys have been added.
        keys.addKeys(metadataKey, referenceFactor, confounders, comparisons, controlGroup, (Key) availableThreadsKey, (Key) metadataTsvKey);
        keys.addKeys(getKeysToBeAddedLast());
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // Defined inline so its checks can read this instance's keys and the given application
        // context.
        return new CachingKeyChecker(getAlgoParameters()) {

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException {
                // The control group only matters in the against-reference mode; every other key
                // falls back to the outer class's superclass rule.
                if (key.getKey().equals(controlGroup.getKey()))
                    return isCompareAgainstReference();

                return StatisticalAnalysisForRnaSeqParameters.super.isEnabled(key, algoInputSelection, activity);
            }

            @Override
            public void validate(Collection<? extends Key<?>> collection, AlgoInputSelection algoInputSelection,
                                 ParameterValidationHandler parameterValidationHandler, Activity activity) throws InterruptedException {

                // The superclass checks run first; the loop below then adds the checks that need
                // metadata, input or the comparison mode.
                StatisticalAnalysisForRnaSeqParameters.super.validate(collection, parameterValidationHandler);

                // Each failing check posts one message and returns, so a single call reports at
                // most one error from this loop, tied to the first offending key in collection
                // order.
                for (Key<?> k : collection) {
                    final String key = k.getKey();

                    if (key.equals(referenceFactor.getKey()) && k.get() == null) {
                        parameterValidationHandler.postMissingParameter(k);
                        return;
                    }

                    // Applies to whichever of the two keys k is: in the against-reference mode,
                    // that key must hold a non-null value with exactly one entry. For example,
                    // with comparisons at its default and controlGroup unset, reaching
                    // controlGroup posts the exactly-one-group message.
                    if ((key.equals(controlGroup.getKey()) || key.equals(comparisons.getKey())) && isCompareAgainstReference() && !(k.get() != null && k.getAll().size() == 1)) {
                        parameterValidationHandler.postInconsistentParameters(getExactlyOneControlGroupMessage(), controlGroup, comparisons);
                        return;
                    }


                    // Both column keys go through the same checks against the application context
                    // and input selection; a key that passes moves on to the next one.
                    if (key.equals(confounders.getKey()) || key.equals(referenceFactor.getKey())) {
                        MetadataColumnSelectionKey mcsk = (MetadataColumnSelectionKey) k;
                        if (mcsk.hasMissingValues(applicationContext, algoInputSelection)) {
                            parameterValidationHandler.postInvalidParameter("must have a value for every metadata table row", k);
                            return;
                        }
                        if (mcsk.hasConstants(applicationContext, algoInputSelection)) {
                            parameterValidationHandler.postInvalidParameter("is constant", k);
                            return;
                        }
                        // Checked for either key, so the overlap is reported at whichever of the
                        // two comes first. For example, reference factor "Tissue" with confounders
                        // "Sex" and "Tissue" posts an inconsistency.
                        if (confounders.getAll().contains(referenceFactor.get())) {
                            parameterValidationHandler.postInconsistentParameters("'" + confounders.getShortDescription() + "' cannot include reference factor " + referenceFactor.get(), confounders, referenceFactor);
                            return;
                        }
                        continue;
                    }

                    // Metadata given directly on the key takes precedence. Otherwise no value
                    // means there is nothing to check, more than one value is an error, and
                    // exactly one value leaves providedMetadataTable null, so the table object is
                    // resolved below.
                    if (key.equals(metadataKey.getKey())) {
                        final MetadataTable providedMetadataTable;
                        final boolean hasProvidedMetadata = ((MetadataTableObjectKey) k).hasProvidedMetadata();
                        if (hasProvidedMetadata) {
                            providedMetadataTable = ((MetadataTableObjectKey) k).getProvidedMetadata();
                        } else if (k.getAll().size() == 0) {
                            continue;
                        } else if (k.getAll().size() != 1) {
                            parameterValidationHandler.postInvalidParameter("must have exactly one value", k);
                            return;
                        } else {
                            providedMetadataTable = null;
                        }

                        // Repeated here because the input-based validation below passes
                        // controlGroup.get() on, and that must be one definite group.
                        if (isCompareAgainstReference() && (controlGroup.get() == null || controlGroup.getAll().size() != 1)) {
                            parameterValidationHandler.postInconsistentParameters(getExactlyOneControlGroupMessage(), controlGroup, comparisons);
                            return;
                        }

                        final List<String> problemsList = new ArrayList<String>();
                        final List<String> warningsList = new ArrayList<String>();

                        // Provided metadata is only expected when there are no real input objects
                        // to check against.
                        assert !isInputKnown(algoInputSelection) || !hasProvidedMetadata;

                        final MetadataTable metadataTable;
                        if (providedMetadataTable == null) {
                            // The key may hold a reference that no longer resolves through the
                            // context; that is reported as a missing table.
                            final MetadataTableObject metadataTableObject = metadataKey.getMetadataTableObject(applicationContext);
                            if (metadataTableObject == null) {
                                parameterValidationHandler.postMissingParameter(metadataKey);
                                return;
                            }

                            final MetadataQueryService metadataQueryService = MetadataServiceProvider.instance().queryService(applicationContext);
                            final MetadataTableReference metadataTableReference = MetadataBridge.instance().tableReferenceFrom(metadataTableObject);

                            // With real inputs, only those that are TagProviderObjects take part
                            // in the check and the rest are skipped. The table is queried through
                            // a lookup, so no MetadataTable is built and metadataTable stays null.
                            if (isInputKnown(algoInputSelection)) {
                                ClcObject[] allInput = algoInputSelection.getAllInput();
                                List<TagProvider> tracks = new ArrayList<TagProvider>();
                                for (ClcObject obj : allInput) {
                                    if (obj instanceof TagProviderObject) {
                                        tracks.add(((TagProviderObject) obj).asTagProvider());
                                    }
                                }

                                final MetadataLookup metadataLookup = new MetadataTableAsMetadataLookup(metadataTableObject, metadataQueryService);

                                StatisticalAnalysisInputValidationTools.metadataValidateWhenInputIsAvailable(tracks, referenceFactor.getAll(), confounders.getAll(), comparisons.get(), controlGroup.get(), metadataLookup, problemsList, warningsList);
                                metadataTable = null;
                            } else {
                                // Without inputs, every column of the referenced table is selected
                                // so the design can be checked against the table alone.
                                final List<MetadataColumn<?>> metadataColumns = metadataQueryService.resolve(metadataTableReference).columns();
                                metadataTable = MetadataBridge.instance().select(metadataTableObject, metadataColumns);
                            }
                        } else {
                            metadataTable = providedMetadataTable;
                        }

                        // Here metadataTable has been set either from provided metadata or by the
                        // column selection above; null can only come from the input-known branch,
                        // which this condition excludes.
                        if (!isInputKnown(algoInputSelection)) {
                            if (metadataTable == null) {
                                throw new IllegalStateException("Did not expect this to happen");
                            }
                            StatisticalAnalysisInputValidationTools.metadataValidateWhenInputIsNotAvailable(StatisticalAnalysisForRnaSeqParameters.this, metadataTable, problemsList, warningsList);
                        }

                        // Problems block the run and only the first is shown, tied to all five
                        // related keys; warnings are posted the same way, but the loop goes on.
                        if (!problemsList.isEmpty()) {
                            parameterValidationHandler.postInconsistentParameters(problemsList.get(0),
                                    metadataKey, referenceFactor, confounders, comparisons, controlGroup);
                            return;
                        }
                        if (!warningsList.isEmpty()) {
                            parameterValidationHandler.postWarning(warningsList.get(0),
                                    metadataKey, referenceFactor, confounders, comparisons, controlGroup);
                        }

                        continue;
                    }
                }
            }

            // Only called in the against-reference mode, so the name in the message is that
            // mode's.
            private String getExactlyOneControlGroupMessage() {
                return String.format("Exactly one control group must be selected when '%s' is chosen.", comparisons.get().getName());
            }

            // An input that is flagged known but is empty counts as unknown, so the table-only
            // checks run instead.
            private boolean isInputKnown(AlgoInputSelection ais) {
                return ais.isInputKnown() && ais.getAllInput().length > 0;
            }
        };
    }

    /**
     * Comparing from the constant side gives false, not an exception, if comparisons holds null.
     */
    boolean isCompareAgainstReference() {
        return GlmComparisons.AGAINSTREFERENCE.equals(comparisons.get());
    }

    /**
     * Resets every key registered in the constructor, inherited ones included.
     */
    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * A fixed string, not derived from this class's runtime name.
     */
    public String getClassKey() {
        return "com.zalvevio.main.base.algo.experiment.StatisticalAnalysisForRnaSeqParameters";
    }

    /**
     * Records every registered key, whether or not the checker would enable it.
     */
    public void enrichHistoryEntry(HistoryEntry historyEntry) {
        keys.enrichHistoryEntry(historyEntry);
    }

    /**
     * Records only the keys the checker enables, so controlGroup is left out unless the mode is
     * against-reference. An interruption ends the loop quietly, and the entry keeps whatever keys
     * were already added.
     */
    public void enrichHistoryEntryWithRelevantParameters(HistoryEntry historyEntry, ApplicationContext context, ClcObject[] inputObjects) {
        final KeyChecker keyChecker = createKeyChecker(context);
        final AlgoInputSelection inputSelection = asAlgoInputSelection(inputObjects);
        try {
            for (Key<?> key : getKeyObjects()) {
                if (keyChecker.isEnabled(key, inputSelection, NullActivity.INSTANCE))
                    key.enrichHistoryEntry(historyEntry);
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * An empty array becomes unknown input, which isInputKnown in the checker also treats as no
     * input.
     */
    private static AlgoInputSelection asAlgoInputSelection(ClcObject[] objects) {
        return AlgoInputSelection.ofEmptyListIsUnknownInput(objects);
    }
}
