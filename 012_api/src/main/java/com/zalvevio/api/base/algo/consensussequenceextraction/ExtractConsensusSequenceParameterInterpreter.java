/*
 * Declares the parameters of consensus sequence extraction: how low coverage is defined and
 * handled, how conflicting reads are resolved (with a noise filter for ambiguity codes), and how
 * the result is annotated. Each parameter is a key placed in a tree of parameter groups, and all
 * keys are registered in one KeyContainer that backs the key set, the defaults, validation and
 * history. The key checker decides which keys are enabled: some depend on the value of another
 * key, and the two annotation-transfer keys also depend on the kind of input objects. The same
 * checker selects which parameters are written into a history entry.
 */
package com.zalvevio.api.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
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
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

/**
 * Parameter interpreter for consensus sequence extraction.
 */
public class ExtractConsensusSequenceParameterInterpreter extends AlgoParametersInterpreter {

    //
    // Keys and parameter groups
    //

    private final ParameterGroup firstStep, lowCoverageDefinitionGroup, ambiguityNoiseThresholdGroup, lowCoverageGroup, postRemovalGroup, conflictResolutionGroup, annotateResultGroup;
    {
        // Instance initializers and field initializers run in textual order, so this block must
        // stay above the key fields; otherwise inGroup below would receive null groups.
        firstStep = ParameterGroup.topLevel("coverage_and_conflict_handling", "Handle low coverage and conflicts");
        lowCoverageDefinitionGroup = ParameterGroup.childOf(firstStep, "Low coverage definition");
        lowCoverageGroup = ParameterGroup.childOf(firstStep, "Low coverage handling");
        // Nested under the low-coverage handling group, because its key only matters when regions
        // are removed.
        postRemovalGroup = ParameterGroup.childOf(lowCoverageGroup, "Low-coverage removal settings");
        conflictResolutionGroup = ParameterGroup.childOf(firstStep, "Conflict resolution");
        // Nested under conflict resolution, because the noise settings only take effect with
        // ambiguity codes.
        ambiguityNoiseThresholdGroup = ParameterGroup.childOf(conflictResolutionGroup, "Noise-threshold for ambiguity codes");
        annotateResultGroup = ParameterGroup.childOf(firstStep, "Consensus sequence decoration");
    }



    /**
     * Defaults to INSERT_N. Only REMOVE enables postRemovalAction in the key checker.
     */
    public final EnumKey<LowCoverageHandling> lowCoverageHandling = Keys.newEnumKey(this, "lowCoverageHandling", LowCoverageHandling.class)
            .withOptionKey("low-coverage-handling")
            .defaultsTo(LowCoverageHandling.INSERT_N)
            .labelled("Action")
            .describedAs("Define low coverage regions and how to handle such regions")
            .optional()
            .inGroup(lowCoverageGroup)
            .done();

    /**
     * Enabled in the key checker only when lowCoverageHandling is REMOVE. It then chooses between
     * one joined sequence and one sequence per covered region.
     */
    public final EnumKey<PostRemovalAction> postRemovalAction = Keys.newEnumKey(this, "postRemovalAction", PostRemovalAction.class)
            .withOptionKey("low-coverage-removal-handling")
            .defaultsTo(PostRemovalAction.SPLIT)
            .labelled("Post-remove action")
            .describedAs("Split sequence into subsequences of multiple covered sequences "
                    + "or concatenate the resulting covered sequences to produce a single consensus sequence.")
            .inGroup(postRemovalGroup)
            .done();

    /**
     * Stored under the key name threshold, with the option key low-coverage-threshold. The range
     * is 0 to Integer.MAX_VALUE. Per its description, with a value of 3 a region with 3 mapped
     * reads counts as low coverage, while one with 4 reads does not.
     */
    public final IntegerKey lowCoverageThreshold = Keys.newIntegerKey(this, "threshold")
            .defaultsTo(0)
            .minMax(0, Integer.MAX_VALUE)
            .labelled("Threshold")
            .withOptionKey("low-coverage-threshold")
            .describedAs("Specify the maximum number of reads in a region of low coverage. " +
                    "The default value '0' means that only regions with no coverage are considered low coverage while values n>0 means that regions with up to n reads mapped will "
                    + "still be considered low coverage. Below, you can select how to handle low coverage regions")
            .optional()
            .inGroup(lowCoverageDefinitionGroup)
            .done();

    /**
     * Defaults to VOTE. Only AMBIGUITY_CODE enables both noise keys and lets validateKeys check
     * them.
     */
    public final EnumKey<ConflictHandling> conflictHandling = Keys
            .newEnumKey(this, "conflictHandling", ConflictHandling.class)
            .withOptionKey("conflict-handling")
            .defaultsTo(ConflictHandling.VOTE)
            .labelled("Conflict resolution strategy")
            .describedAs("Select a strategy for handling conflicting reads")
            .optional()
            .inGroup(conflictResolutionGroup)
            .done();

    /**
     * A fraction in the inclusive range 0 to 1. Per its description, with the default 0.1 and 30
     * reads at a position, a base seen in 2 reads (about 0.067) counts as noise. It is enabled and
     * validated only under AMBIGUITY_CODE.
     */
    public final DoubleKey ambiguityNoiseThreshold = Keys
            .newDoubleKey(this, "ambiguityNoiseThreshold")
            .withOptionKey("ambiguity-noise-threshold")
            .defaultsTo(0.1)
            .labelled("Noise threshold")
            .describedAs("When reads mapped to the same position disagrees on the base, this option defines when"
                    + " the difference is to be interpreted as noise and when there is an actual ambiguity. "
                    + "When this option is set to X, then any base, that is mapped to a given position with a frequency less than X at that "
                    + "particular position, is considered noise and will not contribute to calling the ambiguity code. "
                    + "<br><b>NOTE:</b> When \"Use quality score\" is enabled, accumulated quality scores are used "
                    + "instead of raw read coverage for this filter.</i>")
                    .minMax(0d, true, 1d, true)
                    .inGroup(ambiguityNoiseThresholdGroup)
                    .done();

    /**
     * A read count with a lower bound of 1 and no upper bound (null max). It is enabled and
     * validated only under AMBIGUITY_CODE.
     */
    public final IntegerKey ambiguityNoiseMinimum = Keys
            .newIntegerKey(this, "ambiguityNoiseMinimum")
            .withOptionKey("ambiguity-noise-minimum")
            .defaultsTo(1)
            .labelled("Minimum nucleotide count")
            .describedAs("The minimum number of reads to support a base to be included. Otherwise the base is considered noise."
                    + "<br><b>NOTE:</b> This filter is unaffected by the \"Use quality score\" option.")
            .minMax(1, null)
            .inGroup(ambiguityNoiseThresholdGroup)
            .done();

    /**
     * Off by default. Its enabled state never depends on other keys or on the input.
     */
    public final BooleanKey annotateConsensusSequence = Keys
            .newBooleanKey(this, "annotateConsensusSequence")
            .withOptionKey("annotate-consensus-sequence")
            .defaultsTo(Boolean.FALSE)
            .describedAs("Annotate consensus sequence. Annotations are: "
                    + "<ul><li>\"Conflict\" for positions with a conflict, "
                    + "<li>\"Deletion\" for positions where a gap is called while the reference has a non-gap "
                    + "<li>\"Insertion\" where a non-gap is called while the reference has a gap"
                    + "<li>\"Removal\" for <ol><li>positions removed by low coverage, and/or" +
                    "<li>positions where filtering before resolving conflicts leaves no data to peform the resolution</ol>"
                    + "<li>\"Ambiguous base\" for positions with an ambiguous consensus symbol"
                    + "<li>\"Misc. difference\" for every position where the consensus is different from the reference"
                    + "</ul>")
            .labelled("Add consensus annotations (conflicts, indels, low coverage etc.)")
            .inGroup(annotateResultGroup)
            .done();

    /**
     * Placed in the conflict resolution group, but per its description it also changes what the
     * noise threshold compares against.
     */
    public final BooleanKey useQualityScore = Keys.newBooleanKey(this, "useQualityScore")
            .defaultsTo(Boolean.FALSE)
            .withOptionKey("use-quality-scores")
            .labelled("Use quality score")
            .describedAs("Quality scores will be used if available instead of raw read counts when calling the consensus symbol"
                    + ", see the manual for details.<br><b>NOTE:</b> The semantics of ambiguity code filter \"Noise threshold\" is affected by "
                    + "enabling/disabling this option when quality scores are available.")
            .inGroup(conflictResolutionGroup)
            .done();

    /**
     * On by default. When the input is known, it is enabled only if some input object is an
     * AssemblySequenceClusterSource.
     */
    public final BooleanKey keepAnnotationsFromConsensus = Keys.newBooleanKey(this, "keepAnnotationsFromConsensus")
            .defaultsTo(true)
            .withOptionKey("keep-consensus-annotations")
            .labelled("Keep annotations already on consensus")
            .describedAs("Keep the annotations already on the consensus sequence")
            .inGroup(annotateResultGroup)
            .done();

    /**
     * Off by default. When the input is known, it is enabled only if some cluster source in the
     * input is not a de novo result.
     */
    public final BooleanKey transferAnnotationsFromReference = Keys.newBooleanKey(this, "transferAnnotationsFromReference")
            .defaultsTo(false)
            .withOptionKey("transfer-reference-annotations")
            .labelled("Transfer annotations from reference")
            .describedAs("Transfer annotations from the reference sequence")
            .inGroup(annotateResultGroup)
            .done();

    /**
     * Must be declared after the keys, since a field initializer placed earlier would see nulls. A
     * key left out of this list would also drop out of the key set, the defaults, validation and
     * history entries.
     */
    private final KeyContainer keys = new KeyContainer(lowCoverageThreshold, lowCoverageHandling, postRemovalAction,
            conflictHandling, ambiguityNoiseThreshold, ambiguityNoiseMinimum, useQualityScore, annotateConsensusSequence,
            keepAnnotationsFromConsensus, transferAnnotationsFromReference);

    //
    // Constructor
    //

    public ExtractConsensusSequenceParameterInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    //
    // AlgoParametersInterpreter API
    //

    @Override
    public String getClassKey() {
        return "ConsensusExtractionParameterInterpreterV2";
    }

    @Override
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public void setToDefault() {
        // Delegates to the container, so exactly the ten keys listed there are reset.
        keys.setToDefault();
    }

    //
    // Enums
    //

    public enum ConflictHandling implements Named, Described {
        /**
         * name and description are shown through the Named and Described interfaces. Under VOTE
         * both noise keys are disabled and not validated.
         */
        VOTE("Vote", "Simple voting, also gaps count."),
        AMBIGUITY_CODE("Insert ambiguity codes",
                "Ambiguity codes (IUPAC) are inserted when there are conflicts. " +
                        "Gaps contribute to coverage, and if coverage exceeds the low coverage threshold " +
                        "but no non-gap base exceeds the noise thresshold for a given position," +
                        " no ambiguity symbol will be inserted in the consensus sequence." +
                        " So a gap in a read can contribute to the consensus even when there are also other non-gap bases mapped to the same location.")
        ;

        private final String name;
        private final String description;

        private ConflictHandling(String mode, String desc) {
            this.name = mode;
            this.description = desc;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Choice of action for regions at or below lowCoverageThreshold. REMOVE is the only value that
     * enables postRemovalAction.
     */
    public enum LowCoverageHandling implements Named, Described {
        REMOVE("Remove regions with low coverage",
                "Low coverage regions are removed from the consensus sequence and the resulting sequences are either concatenated or left separate"),
        INSERT_N("Insert 'N' ambiguity symbols", "The consensus sequence will have 'N' ambiguity symbols whereever read coverage is too low."),
        FILL_FROM_REFERENCE("Fill from reference sequence", "The consensus sequence will be filled with bases from the reference sequence whereever read coverage is too low.");

        private final String name;
        private final String description;

        private LowCoverageHandling(String name, String desc) {
            this.name = name;
            this.description = desc;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Follow-up to REMOVE, choosing whether the covered regions left after removal are joined or
     * kept apart.
     */
    public enum PostRemovalAction implements Named, Described {
        CONCATENATE("Join after removal", "Produce a single continuous sequence by joining consensus sequences of sufficiently covered regions."),
        SPLIT("Split into separate sequences", "Produce multiple sequences, one for each continous region of sufficient coverage.");

        private final String name;
        private final String description;

        private PostRemovalAction(String name, String desc) {
            this.name = name;
            this.description = desc;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    //
    // Validation
    //

    @Override
    public Collection<Key<?>> getKeyObjects() {
        // Both validateKeys and the history enrichment walk this same list from the container.
        return keys.getKeys();
    }

    /**
     * No checks spanning several keys are made here; per-key checking happens in validateKeys.
     */
    @Override
    public void validateInner(ParameterValidationHandler validationHandler, ApplicationContext applicationContext, Activity activity)
            throws InterruptedException {
     // Do nothing
    }

    @Override
    protected void validateKeys(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext) {
        // The set starts with every registered key, and keys that do not apply are then removed
        // from it.
        Set<Key<?>> validateKeys = CreateSet.from(getKeyObjects());
        // The noise keys only apply when ambiguity codes are inserted
        if (conflictHandling.get() != ConflictHandling.AMBIGUITY_CODE) {
            // As a result, under VOTE an out-of-range noise threshold or minimum raises no
            // validation error.
            validateKeys.remove(ambiguityNoiseThreshold);
            validateKeys.remove(ambiguityNoiseMinimum);
        }
        for (Key<?> key: validateKeys) {
            // Each remaining key checks its own current value against its declared range and
            // settings.
            key.validateCurrent(validatorHandler, applicationContext);
        }
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // The checker reads the live key values through get() on each call, so its answers follow
        // later parameter changes.
        return new CachingKeyChecker(getAlgoParameters()) {

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity)
                    throws InterruptedException {
                // The keys and input passed in are ignored, and the whole interpreter is validated
                // instead.
                ExtractConsensusSequenceParameterInterpreter.this.validate(handler, applicationContext, activity);
            }

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // Keys that depend on another key are decided first, before any look at the input,
                // so they are enabled or disabled even when the input is unknown.
                if (key == postRemovalAction) {
                    return lowCoverageHandling.get() == LowCoverageHandling.REMOVE;
                } else if (key == ambiguityNoiseThreshold || key == ambiguityNoiseMinimum) {
                    return conflictHandling.get() == ConflictHandling.AMBIGUITY_CODE;
                } else if (input.isInputKnown()) {
                    // This branch is reached only with known input; with unknown input both
                    // annotation keys fall through and are enabled.
                    if (key == keepAnnotationsFromConsensus) {
                        for (ClcObject obj : input.getAllInput()) {
                            // A single cluster source anywhere in the input is enough to enable
                            // the key.
                            if (obj instanceof AssemblySequenceClusterSource) {
                                return true;
                            }
                        }
                        return false;
                    } else if (key == transferAnnotationsFromReference) {
                        for (ClcObject obj : input.getAllInput()) {
                            if (obj instanceof AssemblySequenceClusterSource) {
                                // For example, an input of two de novo cluster sources gives
                                // false, while adding one source that is not de novo gives true.
                                if (!((AssemblySequenceClusterSource) obj).isDeNovoResult()) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                }
                // Reached by every other key, and by both annotation keys when the input is
                // unknown.
                return true;
            }
        };
    }

    //
    // Objects to history entry
    //

    public void enrichHistoryEntryWithRelevantParameters(HistoryEntry entry, ApplicationContext context, ClcObject[] inputObjects) {
        // A fresh checker is built on each call, so it sees the current key values.
        KeyChecker keyChecker = createKeyChecker(context);
        AlgoInputSelection inputSelection = asAlgoInputSelection(inputObjects);
        try {
            for (Key<?> key : getKeyObjects()) {
                // Only enabled keys are recorded. For example, under VOTE the noise threshold and
                // minimum are left out of the entry, and postRemovalAction is left out unless
                // lowCoverageHandling is REMOVE.
                if (keyChecker.isEnabled(key, inputSelection, NullActivity.INSTANCE)) {
                    key.enrichHistoryEntry(entry);
                }
            }
        } catch (InterruptedException e) {
            // Interruption is ignored; parameters added so far stay on the entry
        }
    }

    /**
     * Wraps the raw input array so that the checker can decide whether the input is known and
     * inspect its objects.
     */
    private static AlgoInputSelection asAlgoInputSelection(ClcObject[] objects) {
        return AlgoInputSelection.of(objects);
    }
}
