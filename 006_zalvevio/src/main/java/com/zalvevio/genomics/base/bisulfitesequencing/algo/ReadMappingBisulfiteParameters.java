/*
 * Builds the parameter set for bisulfite read mapping by wrapping a general ReadMappingParameters
 * interpreter over the same AlgoParameters and adding a directionality choice. Most keys are
 * either the wrapped interpreter's key objects themselves or copies rebuilt from them with a new
 * group and sometimes a new default. A key checker decides which keys apply: gap cost keys follow
 * the indel mode, paired-distance detection follows the input, and every other key is asked of the
 * wrapped checker. That enabled set decides which parameters are written into a history entry,
 * together with the reference and masking objects it refers to. Validation is handed to the
 * wrapped interpreter.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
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
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReadMappingBisulfiteParameters extends AlgoParametersInterpreter {

    /**
     * The groups are instance field initialisers, so they exist before the constructor body builds
     * the keys that are placed in them; the gap cost group sits two levels deep, under read
     * alignment.
     */
    private final ParameterGroup directionalityOptions = ParameterGroup.topLevel("directionalityOptions", "Directionality");
    private final ParameterGroup directionalityGroup = ParameterGroup.childOf(directionalityOptions, "Directionality");
    private final ParameterGroup topMappingOptions = ParameterGroup.topLevel("mappingAffine", "Mapping options");
    private final ParameterGroup readAlignmentGroup = ParameterGroup.childOf(topMappingOptions, "Read alignment");
    private final ParameterGroup gapCostGroup = ParameterGroup.childOf(readAlignmentGroup, "Gap cost model");
    private final ParameterGroup nonSpecificMatchHandlingGroup = ParameterGroup.childOf(topMappingOptions, "Non-specific match handling");

    /**
     * The key checker compares keys by identity, so a key counts as gap-cost or paired-distance
     * only when it is one of these exact field instances.
     */
    public final EnumKey<Directionality> directionality;
    public final ClcObjectKey references;
    public final EnumKey<ReadMappingParameters.MaskingMode> maskingMode;
    public final ClcObjectKey maskingTrack;
    public final IntegerKey matchScore;
    public final IntegerKey mismatchCost;
    public final EnumKey<ReadMappingParameters.IndelMode> indelMode;
    public final IntegerKey insertionCost;
    public final IntegerKey deletionCost;
    public final IntegerKey insertionOpenCost;
    public final IntegerKey insertionExtendCost;
    public final IntegerKey deletionOpenCost;
    public final IntegerKey deletionExtendCost;
    public final DoubleKey lengthFraction;
    public final DoubleKey similarityFraction;
    public final BooleanKey autoDetectPairedDistances;
    public final BooleanKey globalAlignment;
    public final EnumKey<ReadMappingParameters.RepeatMode> nonSpecificMatchHandling;
    public final EnumKey<ReadMappingParameters.ExecutionMode> executionMode;
    public final IntegerKey minSeedLength;
    public final EnumKey<ReadMappingParameters.OutputMode> outputMode;
    public final BooleanKey createReport;
    public final BooleanKey collectUnmapped;
    /**
     * Holds every key of this interpreter; its order fixes the order of getKeyObjects and so the
     * order of parameter entries written into a history entry.
     */
    private final KeyContainer keys;

    /**
     * Wrapped interpreter whose keys are reused or copied, and whose validation and key checker
     * this class falls back on.
     */
    private final ReadMappingParameters readMappingParameters;

    public ReadMappingBisulfiteParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        // Must be created before any key below, since each of them reads a key from this object.
        readMappingParameters = new ReadMappingParameters(algoParameters);

        // The only key with no counterpart in the wrapped interpreter; it defaults to
        // NON_DIRECTIONAL and is exposed under the option name "directionality".
        directionality = Keys.newEnumKey(this, "directionality", Directionality.class)
                .defaultsTo(Directionality.NON_DIRECTIONAL)
                .labelled("Directionality")
                .inGroup(directionalityGroup)
                .withOptionKey("directionality")
                .done();

        // Taken as the same instance, so its group, label and default are whatever the wrapped
        // interpreter gave it.
        references = readMappingParameters.references;

        maskingMode = readMappingParameters.maskingMode;
        maskingTrack = readMappingParameters.maskingTrack;
        // Rebuilt from the wrapped key with only the group changed here, moving it under read
        // alignment.
        matchScore = Keys.newIntegerKey(readMappingParameters.matchScore)
                .inGroup(readAlignmentGroup)
                .done();
        mismatchCost = Keys.newIntegerKey(readMappingParameters.mismatchCost)
                .inGroup(readAlignmentGroup)
                .done();
        // The default is changed to AFFINE, so with the defaults the four open/extend cost keys
        // are the enabled gap costs and the two linear ones are disabled.
        indelMode = Keys.newEnumKey(readMappingParameters.indelMode)
                .defaultsTo(ReadMappingParameters.IndelMode.AFFINE)
                .inGroup(readAlignmentGroup)
                .done();

        // The linear insertion and deletion costs are enabled only while the indel mode is LINEAR.
        insertionCost = Keys.newIntegerKey(readMappingParameters.insertionCost)
                .inGroup(gapCostGroup)
                .done();
        deletionCost = Keys.newIntegerKey(readMappingParameters.deletionCost)
                .inGroup(gapCostGroup)
                .done();

        // The four open and extend costs are enabled only while the indel mode is AFFINE.
        insertionOpenCost = Keys.newIntegerKey(readMappingParameters.insertionOpenCost)
                .inGroup(gapCostGroup)
                .done();
        insertionExtendCost = Keys.newIntegerKey(readMappingParameters.insertionExtendCost)
                .inGroup(gapCostGroup)
                .done();
        deletionOpenCost = Keys.newIntegerKey(readMappingParameters.deletionOpenCost)
                .inGroup(gapCostGroup)
                .done();
        deletionExtendCost = Keys.newIntegerKey(readMappingParameters.deletionExtendCost)
                .inGroup(gapCostGroup)
                .done();

        // The length fraction defaults to 0.8 here.
        lengthFraction = Keys.newDoubleKey(readMappingParameters.lengthFraction)
                .defaultsTo(0.8)
                .inGroup(readAlignmentGroup)
                .done();

        similarityFraction = Keys.newDoubleKey(readMappingParameters.similarityFraction)
                .inGroup(readAlignmentGroup)
                .done();

        // The default is set to false here; whether the key can be changed at all depends on the
        // input being paired.
        autoDetectPairedDistances = Keys.newBooleanKey(readMappingParameters.autoDetectPairedDistances)
                .inGroup(readAlignmentGroup)
                .defaultsTo(false)
                .done();

        globalAlignment = Keys.newBooleanKey(readMappingParameters.globalAlignment)
                .inGroup(readAlignmentGroup)
                .done();

        nonSpecificMatchHandling = Keys.newEnumKey(readMappingParameters.nonSpecificMatchHandling)
                .inGroup(nonSpecificMatchHandlingGroup)
                .done();

        // Placed in the hidden group together with the minimum seed length and the output mode.
        executionMode = Keys.newEnumKey(readMappingParameters.executionMode)
                .inGroup(ParameterGroup.HIDDEN)
                .done();

        minSeedLength = Keys.newIntegerKey(readMappingParameters.minSeedLength)
                .inGroup(ParameterGroup.HIDDEN)
                .done();

        outputMode = Keys.newEnumKey(readMappingParameters.outputMode)
                .inGroup(ParameterGroup.HIDDEN)
                .done();

        // Reused as the same instance, like the masking and reference keys.
        createReport = readMappingParameters.createReport;

        collectUnmapped = readMappingParameters.collectUnmapped;

        // 23 keys in all; a key left out of this list would not be listed, reset to its default or
        // recorded in history.
        keys = new KeyContainer(directionality, references, maskingMode, maskingTrack, matchScore, mismatchCost,
                indelMode, insertionCost, deletionCost, insertionOpenCost, insertionExtendCost, deletionOpenCost,
                deletionExtendCost, lengthFraction, similarityFraction, globalAlignment, autoDetectPairedDistances,
                nonSpecificMatchHandling, executionMode, minSeedLength, outputMode, createReport, collectUnmapped);
    }

    @Override
    public List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public void setToDefault() {
        // Resets every key held by the container.
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    public String getClassKey() {
        // A fixed string identifying this parameter class.
        return "ReadMappingBisulfiteParameters";
    }

    @Override
    public void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
        // Validation is delegated wholesale to the wrapped interpreter's validateInner.
        readMappingParameters.validateInner(validatorHandler, applicationContext, activity);
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // A new checker is made on each call; keys matched below get local rules, and all others
        // go to the wrapped checker.
        return new CachingKeyChecker(getAlgoParameters()) {

            // Created once per checker instance and used as the fallback for every key not handled
            // above it.
            final KeyChecker keyChecker = readMappingParameters.createKeyChecker(applicationContext);

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                if (key == insertionCost || key == deletionCost) {
                    return isLinearActive(input, activity);
                }
                if (key == insertionOpenCost || key == insertionExtendCost
                        || key == deletionOpenCost || key == deletionExtendCost) {
                    return isAffineActive(input, activity);
                }
                // An empty input list counts as unknown, so the key stays enabled. A known input
                // made only of unpaired reads disables it.
                if (key == autoDetectPairedDistances) {
                    // Enabled while the input is unknown, otherwise only for paired data
                    return !input.isInputKnown() || canAutoDetectPairedDistances(Arrays.asList(input.getAllInput()));
                }
                return keyChecker.isEnabled(key, input, activity);
            }

            private boolean isAffineActive(AlgoInputSelection input, Activity activity) throws InterruptedException {
                // Asking about indelMode itself falls through to the wrapped checker, so if that
                // checker disables indelMode then both the linear and the affine cost keys are
                // disabled, whatever its value.
                return isEnabled(indelMode, input, activity) && indelMode.get() == ReadMappingParameters.IndelMode.AFFINE;
            }

            private boolean isLinearActive(AlgoInputSelection input, Activity activity) throws InterruptedException {
                return isEnabled(indelMode, input, activity) && indelMode.get() == ReadMappingParameters.IndelMode.LINEAR;
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // The given keys and input are not used; the whole parameter set is validated
                // through the outer interpreter's validate.
                ReadMappingBisulfiteParameters.this.validate(handler, applicationContext, activity);
            }
        };
    }

    public boolean canAutoDetectPairedDistances(List<ClcObject> objects) {
        // True when the objects contain paired sequence data, as decided by
        // PairedSequenceListTools.
        return PairedSequenceListTools.containsPairedSequenceData(objects);
    }


    /**
     * Get keys that are disabled for the given inputs.
     * @param applicationContext the application context
     * @param inputObjects the inputs
     * @return the ignored keys
     */
    public Set<Key<?>> getIgnoredHistoryKeys(ApplicationContext applicationContext, List<ClcObject> inputObjects) {
        // An empty input list becomes an unknown input, which keeps input-dependent keys such as
        // paired-distance detection enabled.
        final AlgoInputSelection inputSelection = AlgoInputSelection.ofEmptyListIsUnknownInput(inputObjects);
        Set<Key<?>> ignored = new HashSet<Key<?>>();
        final KeyChecker keyChecker = createKeyChecker(applicationContext);
        try {
            for (Key<?> key : getKeyObjects()) {
                // NullActivity is passed because no progress is reported or cancelled while
                // checking keys.
                if (!keyChecker.isEnabled(key, inputSelection, NullActivity.INSTANCE)) {
                    ignored.add(key);
                }
            }
        } catch (InterruptedException e) {
            // ignore
        }
        // If interrupted, the set holds only the keys found disabled so far, and every remaining
        // key is treated as enabled by the caller.
        return ignored;
    }

    /**
     * Enrich a history entry with all enabled entries as defined by the inputs.
     * @param entry the entry to enrich
     * @param inputObjects the inputs for the computation
     * @param applicationContext the application context
     */
    public void enrichHistoryEntry(HistoryEntry entry, List<ClcObject> inputObjects, ApplicationContext applicationContext) {
        // Keys disabled for these inputs are left out, so an affine run records no linear costs,
        // and the other way round.
        Set<Key<?>> ignored = getIgnoredHistoryKeys(applicationContext, inputObjects);
        for (Key<?> key : getKeyObjects()) {
            if (ignored.contains(key)) {
                continue;
            }
            // Each enabled key is written with its short description as the label and its
            // user-facing string as the value.
            entry.addParameterEntry(key.getShortDescription(), key.getUserString());
        }

        // Reference objects that are also among the inputs are removed, so an object passed both
        // ways is referred to only once; with references A and B and inputs B and C, only A is
        // added.
        List<ClcObject> nonDuplicatedReferences = new ArrayList<ClcObject>(references.getClcObjects(applicationContext));
        Set<ClcObject> inputObjectSet = new HashSet<ClcObject>(inputObjects);
        nonDuplicatedReferences.removeAll(inputObjectSet);

        entry.addReferredObjects(nonDuplicatedReferences.toArray(new ClcObject[nonDuplicatedReferences.size()]));

        // The masking track is referred to whenever masking is switched on, whether or not its key
        // counted as enabled above.
        if (maskingMode.get() != ReadMappingParameters.MaskingMode.NO_MASKING) {
            entry.addReferredObject(maskingTrack.getClcObject(applicationContext));
        }
    }

    /**
     * Indicates the type of sequencing protocol used for the generation of the sequencing input files/data.
     */
    public enum Directionality implements Named, Described {
        /**
         * The descriptions contain HTML list and non-breaking-space markup, so they are meant to
         * be rendered rather than shown as plain text.
         */
        DIRECTIONAL("Directional",
                "In a directional protocol read 1 is generated from either of the original bisulfite-converted strands. "
                + "At the time of writing, examples of directional protocols include:"
                + "<ul>" +
                "<li>TruSeq DNA Methylation Kit (formerly EpiGnome)" +
                    "<li>NuGen&nbsp;Ovation" +
                    "<li>Swift&nbsp;Accel-NGS&nbsp;Methyl-seq DNA Library Kit" +
                    "<li>Libraries prepared by the 'Lister' method" +
                "</ul>"),
        NON_DIRECTIONAL("Non-directional",
                "In a non-directional protocol read 1 may come from either the original bisulfite-converted strands "
                + "or the reverse complement of these. "
                + "At the time of writing, examples of non-directional protocols include:"
                + "<ul><li>Zymo&nbsp;Pico&nbsp;Methyl-Seq&nbsp;Library Kit" +
                    "<li>Bioo Scientific (Perkin Elmer) NEXTflex Bisulfite-Seq Kit" +
                    "<li>Libraries prepared by the 'Cokus' method" +
                "</ul>"),
        /**
         * The lone semicolon ends the constant list so that the fields and constructor can follow.
         */
        ;

        private final String name;
        private final String description;

        /**
         * Each constant keeps a display name, returned by getName, and an HTML description,
         * returned by getDescription.
         */
        private Directionality(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }
}
