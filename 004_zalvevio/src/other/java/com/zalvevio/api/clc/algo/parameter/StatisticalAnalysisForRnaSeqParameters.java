/*
 * Declares and checks the settings of a differential expression test on RNA-seq counts: a metadata
 * table, the factor to test, optional confounding factors, the comparison mode, a control group
 * and a thread count. The constructor registers these keys with the inherited `keys` collection,
 * which resets defaults, lists keys and writes history. `createKeyChecker` returns a checker whose
 * `validate` walks the keys and stops at the first error it posts. Its `isEnabled` turns the
 * control group off unless the mode is against a reference.
 * `enrichHistoryEntryWithRelevantParameters` uses that checker so only enabled keys reach a
 * history entry.
 */
package com.zalvevio.api.clc.algo.parameter;

import com.zalvevio.api.base.algorithm.ChannelDescription;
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
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataQueryService;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataServiceProvider;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableAsMetadataLookup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class StatisticalAnalysisForRnaSeqParameters extends StatisticalAnalysisForRnaParameters {

    /**
     * Top-level group; the two child groups below sit under it, so design keys and comparison keys
     * appear under one heading.
     */
    private final ParameterGroup topGroupAnalysis = ParameterGroup
            .topLevel("genomes", "Experimental design and comparisons");

    private final ParameterGroup metadataValuesGroup = ParameterGroup.childOf(topGroupAnalysis,
            "Experimental design");
    private final ParameterGroup comparisonsGroup = ParameterGroup.childOf(topGroupAnalysis, "Comparisons");

    /**
     * Mandatory, but it allows zero or one value and defaults to null; `validate` skips an empty
     * selection and rejects more than one table object.
     */
    public final MetadataTableObjectKey metadataKey = new MetadataTableObjectKeyBuilder(getAlgoParameters(),
            "metadata-table").//
            labelled("Metadata table").//
            withOptionKey("metadata-table").//
            mandatory().//
            describedAs("Metadata table defining factors and groups for the statistical test").//
            defaultsToNull().//
            withMultiplicity(0, 1).//
            excludeFromWorkflowInput(). //
            inGroup(metadataValuesGroup). //
            done();

    /**
     * Built on `metadataKey`, so its choices are columns of the selected table; exactly one column
     * must be chosen.
     */
    public final MetadataColumnSelectionKey referenceFactor = new MetadataColumnSelectionKeyBuilder(getAlgoParameters(),
            "reffactors", metadataKey).//
            labelled("Test differential expression due to").//
            withOptionKey("due-to").//
            mandatory().//
            describedAs("The chosen factor will be tested for differential expression.").//
            defaultsToNull().//
            withMultiplicity(1, 1).//
            inGroup(metadataValuesGroup). //
            done();

    /**
     * Zero or more columns of the same table; `validate` rejects the set if it holds the reference
     * factor, a column with missing values or a constant column.
     */
    public final MetadataColumnSelectionKey confounders = new MetadataColumnSelectionKeyBuilder(getAlgoParameters(),
            "control-factors", metadataKey).//
            labelled("While controlling for").//
            withOptionKey("controlling-for").//
            describedAs(
                    "Factors that will be treated as confounding variables. For example, in a tumor/normal study, a confounding factor might be the sex of an individual.")//
            .defaultsToNull(). //
            withMultiplicity(0, Integer.MAX_VALUE). //
            inGroup(metadataValuesGroup). //
            done();

    /**
     * Defaults to comparing against a reference, which is the mode that makes `controlGroup`
     * required and enabled.
     */
    public final EnumKey<GlmComparisons> comparisons = Keys
            .newEnumKey(this, "comparisons", GlmComparisons.class) //
            .labelled("Comparisons"). //
            withOptionKey("comparisons").//
            describedAs("Select groups to be compared"). //
            defaultsTo(GlmComparisons.AGAINSTREFERENCE) //
            .inGroup(comparisonsGroup) //
            .done();

    /**
     * Values come from the column chosen in `referenceFactor`. Marked optional here, yet
     * `validate` demands exactly one value whenever the mode is against reference.
     */
    public MetadataColumnValueKey controlGroup = new MetadataColumnValueKeyBuilder(getAlgoParameters(), "controlGroup",
            referenceFactor).labelled("Control group") //
            .withOptionKey("control-group") //
            .withMultiplicity(1, 1) //
            .describedAs("The comparison will be carried out against this reference (group name)") //
            .inGroup(comparisonsGroup).optional() //
            .done();

    public final IntegerKey availableThreadsKey = AvailableThreadsParameters.newAvailableThreadsKey(this);


    /**
     * The keys are registered after the field initializers have built them, so every builder
     * already has its parent key.
     */
    public StatisticalAnalysisForRnaSeqParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        keys.addKeys(metadataKey
                , referenceFactor
                , confounders
                , comparisons
                , controlGroup
                , availableThreadsKey
        );
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext context) {
        // Anonymous checker capturing `context`, which the column and table checks below need to
        // query metadata.
        return new CachingKeyChecker(getAlgoParameters()) {
            @Override
            public void validate(Collection<? extends Key<?>> allKeys, AlgoInputSelection inputSelection,
                    ParameterValidationHandler errorHandler,
                    Activity activity) throws InterruptedException {

                // Base validation runs first, through the overload without the input selection.
                super.validate(allKeys, errorHandler);

                // Each failing branch posts one message and returns, so a call reports at most one
                // problem; a warning does not stop the loop.
                for (Key<?> key : allKeys) {
                    String currentKey = key.getKey();

                    // A null reference factor is caught here; a non-null one fails this test and
                    // falls to the column checks further down.
                    if (currentKey.equals(referenceFactor.getKey()) && key.get() == null) {
                        errorHandler.postMissingParameter(key);
                        return;

                    } else if (currentKey.equals(controlGroup.getKey()) || currentKey.equals(comparisons.getKey())) {
                        // Control group and comparison mode are checked together, since the group
                        // is only needed in the against-reference mode.
                        if (isCompareAgainstReference()) {
                            if (key.get() == null || key.getAll().size() != 1) {
                                errorHandler.postInconsistentParameters(getExactlyOneControlGroupMessage(),
                                        controlGroup, comparisons);
                                return;
                            }
                        }
                    } else if (currentKey.equals(confounders.getKey()) || currentKey.equals(referenceFactor.getKey())) {
                        // This local name hides the `metadataKey` field inside this branch only.
                        MetadataColumnSelectionKey metadataKey = (MetadataColumnSelectionKey) key;
                        if (metadataKey.hasMissingValues(context, inputSelection)) {
                            errorHandler.postInvalidParameter("must have a value for every metadata table row", key);
                            return;
                        }
                        if (metadataKey.hasConstants(context, inputSelection)) {
                            errorHandler.postInvalidParameter("is constant", key);
                            return;
                        }
                        // Checked when either key is visited. For example, tested factor
                        // "Treatment" with confounders "Sex" and "Treatment" is posted as
                        // inconsistent.
                        if (confounders.getAll().contains(referenceFactor.get())) {
                            errorHandler.postInconsistentParameters(
                                    "'" + confounders.getShortDescription() + "'" + " cannot include reference factor" +
                                            " " + referenceFactor
                                            .get(), confounders,
                                    referenceFactor);
                            return;
                        }
                    } else if (currentKey.equals(metadataKey.getKey())) {
                        MetadataTableObject providedObject = null;
                        MetadataTable table;
                        // A table supplied directly on the key is used as is; otherwise the key
                        // must hold exactly one table object, resolved further down.
                        boolean hasProvidedMetadata = ((MetadataTableObjectKey) key).hasProvidedMetadata();
                        if (hasProvidedMetadata) {
                            table = ((MetadataTableObjectKey) key).getProvidedMetadata();
                        } else {
                            // No table selected yet: the metadata checks for this key are skipped,
                            // not failed.
                            if (key.getAll().size() == 0) {
                                continue;
                            } else if (key.getAll().size() != 1) {
                                errorHandler.postInvalidParameter("must have exactly one value", key);
                                return;
                            }
                            table = null;
                        }

                        // Checked again here so the validation tools below always get a single
                        // control group value in this mode.
                        if (isCompareAgainstReference()) {
                            if (controlGroup.get() == null || controlGroup.getAll().size() != 1) {
                                errorHandler.postInconsistentParameters(getExactlyOneControlGroupMessage(),
                                        controlGroup, comparisons);
                                return;
                            }
                        }

                        List<String> errors, warnings;
                        errors = new ArrayList<>();
                        warnings = new ArrayList<>();
                        // Directly supplied metadata is only expected while no input is known.
                        assert !isInputKnown(inputSelection) || !hasProvidedMetadata;

                        // No supplied table: resolve the selected table object through the
                        // metadata services.
                        if (table == null) { // not provided...
                            providedObject = metadataKey.getMetadataTableObject(context);
                            if (providedObject == null) {
                                errorHandler.postMissingParameter(metadataKey);
                                return;
                            }
                            MetadataQueryService queryService = MetadataServiceProvider.instance()
                                    .queryService(context);
                            MetadataTableReference tableReference = MetadataBridge.instance()
                                    .tableReferenceFrom(providedObject);

                            // With real inputs, only objects that provide tags are collected;
                            // other inputs are ignored. The factors, comparison and control group
                            // are then checked against those samples through a lookup on the
                            // table.
                            if (isInputKnown(inputSelection)) {
                                List inputs = new ArrayList<>();
                                for (ClcObject inputObject : inputSelection.getAllInput()) {
                                    if (inputObject instanceof TagProviderObject) {
                                        inputs.add(((TagProviderObject) inputObject).asTagProvider());
                                    }
                                }
                                MetadataTableAsMetadataLookup lookup = new MetadataTableAsMetadataLookup(providedObject, queryService);
                                StatisticalAnalysisInputValidationTools.metadataValidateWhenInputIsAvailable(
                                        inputs,
                                        referenceFactor.getAll(),
                                        confounders.getAll(),
                                        comparisons.get(),
                                        controlGroup.get(),
                                        lookup,
                                        errors,
                                        warnings
                                );
                            } else {
                                // Without inputs, every column of the referenced table is selected
                                // into a table so it can be checked on its own.
                                List columns = queryService.resolve(tableReference).columns();
                                table = MetadataBridge.instance().select(providedObject, columns);
                            }
                        }

                        // Without inputs, checks run against the table itself, either supplied on
                        // the key or built just above.
                        if (!isInputKnown(inputSelection)) {
                            if (table != null) {
                                StatisticalAnalysisInputValidationTools.metadataValidateWhenInputIsNotAvailable(
                                        StatisticalAnalysisForRnaSeqParameters.this,
                                        table, errors, warnings);
                            } else {
                                throw new IllegalStateException("Did not expect this to happen");
                            }
                        }
                        // Only the first collected error is posted, naming all five related keys.
                        if (!errors.isEmpty()) {
                            errorHandler.postInconsistentParameters(errors.get(0),
                                    metadataKey, referenceFactor, confounders, comparisons, controlGroup);
                            return;
                        }
                        // Warnings are posted only if there were no errors, and only the first
                        // one.
                        if (!warnings.isEmpty()) {
                            errorHandler.postWarning(warnings.get(0),
                                    metadataKey, referenceFactor, confounders, comparisons, controlGroup);
                        }
                    }
                }

            }

            // Names the chosen comparison mode in the message, so the user sees which setting
            // requires the control group.
            private String getExactlyOneControlGroupMessage() {
                String comparison = comparisons.get().getName();
                return String.format("Exactly one control group must be selected when '%s' is chosen.", comparison);
            }

            // Input counts as known only if the selection says so and holds at least one object;
            // an empty array counts as unknown, and `getAllInput` is not called when the flag is
            // false.
            private boolean isInputKnown(AlgoInputSelection inputSelection) {
                return inputSelection.isInputKnown() && inputSelection.getAllInput().length > 0;
            }


            // Only the control group has a custom rule: it is enabled just in the
            // against-reference mode. Every other key defers to the base checker.
            @Override
            public boolean isEnabled(Key<?> currentKey, AlgoInputSelection inputSelection,
                    Activity activity) throws InterruptedException {
                if (currentKey.getKey().equals(controlGroup.getKey())) {
                    return isCompareAgainstReference();
                }
                return super.isEnabled(currentKey, inputSelection, activity);
            }
        };
    }

    /**
     * Constant-first `equals`, so an unset comparison gives false rather than failing.
     */
    boolean isCompareAgainstReference() {
        return GlmComparisons.AGAINSTREFERENCE.equals(comparisons.get());
    }

    /**
     * Resets every registered key to its default.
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
     * Fixed identifier string for this parameter set.
     */
    public String getClassKey() {
        return "com.zalvevio.main.base.algo.experiment.StatisticalAnalysisForRnaSeqParameters";
    }

    /**
     * Writes every registered key, enabled or not.
     */
    public void enrichHistoryEntry(HistoryEntry historyEntry) {
        keys.enrichHistoryEntry(historyEntry);
    }

    /**
     * Uses a fresh checker and a selection built from the given objects, so a key is recorded only
     * if enabled. For example, the control group is left out when comparisons are not against a
     * reference.
     */
    public void enrichHistoryEntryWithRelevantParameters(HistoryEntry historyEntry,
            ApplicationContext context, final ClcObject[] inputObjects) {
        KeyChecker keyChecker = createKeyChecker(context);
        AlgoInputSelection selection = asAlgoInputSelection(inputObjects);
        try {
            for (Key<?> currentKey : getKeyObjects()) {
                // No progress is reported, so the null activity is passed.
                if (keyChecker.isEnabled(currentKey, selection, NullActivity.INSTANCE)) {
                    currentKey.enrichHistoryEntry(historyEntry);
                }
            }
        } catch (InterruptedException e) {
            // interrupted: the remaining keys are left out of the history entry
        }
    }

    /**
     * Minimal selection over a plain array: known only when the array is non-null and non-empty,
     * no channels are declared, and asking for any channel's input throws.
     */
    private static AlgoInputSelection asAlgoInputSelection(final ClcObject[] inputObjects) {
        return new AlgoInputSelection() {
            @Override
            public boolean isInputKnown() {
                return inputObjects != null && inputObjects.length > 0;
            }

            @Override
            public ClcObject[] getAllInput() {
                // May return null when given null; the checker tests `isInputKnown` first, so it
                // does not read the array then.
                return inputObjects;
            }

            public List<ChannelDescription<? extends ClcObject>> getInputChannels() {
                return Collections.emptyList();
            }

            public ClcObject[] getInputOn(ChannelDescription<? extends ClcObject> channelDescription) {
                throw new IllegalArgumentException("Unknown channel " + channelDescription);
            }
        };
    }
}
