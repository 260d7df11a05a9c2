/*
 * Defines the parameters for sequence statistics: a layout choice, a flag to include an amino-acid
 * background distribution, and the species that distribution is based on, grouped under one
 * top-level group. The three keys are bundled in a KeyContainer, which serves default resetting,
 * key listing and history enrichment. The key checker enables the two background keys only when
 * the input is unknown or starts with a protein sequence. It also validates that the comparative
 * layout has more than one sequence and that the background option is not used with non-protein
 * input. multiInput and useProteinSequences are the input tests shared by these checks.
 */
package com.zalvevio.base.algo.sequencestatistics;

import com.zalvevio.api.base.algo.report.AminoAcidBackgroundDistributions;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class SequenceStatisticsParameters extends AlgoParametersInterpreter {
    public final ParameterGroup topGroup = ParameterGroup.topLevel("seq-stat-top-group", "Parameters");
    public final ParameterGroup layoutGroup = ParameterGroup.childOf(topGroup, "Layout");
    /**
     * Both background keys belong to this group, and each is enabled or disabled on its own by the
     * key checker.
     */
    public final ParameterGroup backgroundDistGroup = ParameterGroup.childOf(topGroup, "Background distribution (for proteins)");
    /**
     * Defaults to INDIVIDUAL; COMPARATIVE is reported as inconsistent when the known input holds
     * only one sequence.
     */
    public final EnumKey<LayoutOption> layout = Keys.newEnumKey(this, "layoutOptions", LayoutOption.class)
            .inGroup(layoutGroup)
            .withOptionKey("layout-options")
            .labelled("Layout")
            .describedAs("Result to be outputtet in a single or multiple reports")
                .defaultsTo(LayoutOption.INDIVIDUAL)
                .done();
    /**
     * Besides being disabled, this flag is actively reset to false by isEnabled whenever the known
     * input is not protein.
     */
    public final BooleanKey includeBackgroundDistOfAminoAcids = Keys.newBooleanKey(this, "includeBackgroundDistAminoAcids")
            .inGroup(backgroundDistGroup)
            .withOptionKey("include-background-dist")
            .labelled("Include background distribution of amino acids")
            .describedAs("Compare with background distribution from the UniProt database")
            .defaultsTo(false)
            .done();
    /**
     * Enabled only while the include flag is true and the input is either unknown or protein.
     */
    public final EnumKey<AminoAcidBackgroundDistributions.DistributionNamesEnum> basedOn = Keys.newEnumKey(this, 
            "basedOn", AminoAcidBackgroundDistributions.DistributionNamesEnum.class)
            .inGroup(backgroundDistGroup)
            .withOptionKey("based-on")
            .labelled("Based on")
            .describedAs("If comparing with background distribution, use this species")
            .defaultsTo(AminoAcidBackgroundDistributions.DistributionNamesEnum.HUMAN)
            .done();
    /**
     * Field initializers run in declaration order, so the three keys above are already built here.
     * A key missing from this container would be skipped by setToDefault, getKeys, getKeyObjects
     * and enrichHistoryEntry.
     */
    private final KeyContainer keys = new KeyContainer(
            layout, includeBackgroundDistOfAminoAcids, basedOn);

    public SequenceStatisticsParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    /**
     * A literal rather than a value taken from getClass, so it stays the same if the class is
     * renamed or moved.
     */
    public String getClassKey() {
        return "com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsParameters";
    }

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

    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        // The anonymous checker reads and writes the outer keys directly, so its decisions always
        // use their current values.
        return new CachingKeyChecker(getAlgoParameters()) {

            @Override
            public boolean isEnabled(
                    Key<?> under, 
                    AlgoInputSelection inputSelection, 
                    Activity activity) throws InterruptedException {
                // This branch has a side effect: when it disables the key, it also stores false.
                // For example, nucleotide input with the flag left true from an earlier protein
                // run becomes false and returns disabled.
                if (under == includeBackgroundDistOfAminoAcids) {
                    boolean enable = true;
                    // Unknown input leaves the key enabled, because the type can only be tested
                    // once input is known.
                    if (inputSelection.isInputKnown() && !useProteinSequences(
                            inputSelection.getAllInput())) {
                        enable = false;
                    }
                    if (!enable) {
                        includeBackgroundDistOfAminoAcids.put(false);
                    }
                    return enable;
                } else if (under == basedOn) {
                    boolean enable = true;
                    if (!includeBackgroundDistOfAminoAcids.get()
                            || (inputSelection.isInputKnown()
                            && !useProteinSequences(
                            inputSelection.getAllInput()))) {
                        enable = false;
                    }
                    return enable;
                }
                // Every other key, including layout, is always enabled.
                return true;
            }
            
            @Override
            public void validate(
                    Collection<? extends Key<?>> keys, 
                    AlgoInputSelection inputSelection, 
                    ParameterValidationHandler handler, 
                    Activity activity) throws InterruptedException {
                // isEnabled may reset the include flag to false during this loop, and the
                // background check further down reads that updated value.
                for (Key<?> key : keys) {
                    if (isEnabled(key, inputSelection, activity)) {
                        key.validateCurrent(handler, applicationContext);
                    }
                }
                // Skipped when the input is not yet known, so a comparative layout passes
                // validation before input is chosen.
                if (layout.get() == LayoutOption.COMPARATIVE) {
                    if (inputSelection.isInputKnown() && !multiInput(inputSelection.getAllInput())) {
                        handler.postInconsistentParameters("Comparative not possible with only one input", new Key[]{layout});
                    }
                }
                if (includeBackgroundDistOfAminoAcids.get()) {
                    if (inputSelection.isInputKnown() && !useProteinSequences(
                            inputSelection.getAllInput())) {
                        handler.postInconsistentParameters(
                                "Cannot include background distribution of amino acids, when input is not proteins", 
                                new Key[] {includeBackgroundDistOfAminoAcids});
                    }
                }
            }
        };
    }

    /**
     * True for more than one input object, or for a single SequenceList holding more than one
     * sequence. Null or empty input gives false, and so does one lone sequence; a single list of
     * three gives true.
     */
    public Boolean multiInput(ClcObject[] input) {
        return input != null && (input.length > 1 || (input.length == 1
                && input[0] instanceof SequenceList
                && ((SequenceList) input[0]).size() > 1));
    }
    
    /**
     * Only the first element's type is checked, so [protein, other] counts as protein input; null
     * or empty input gives false.
     */
    public boolean useProteinSequences(ClcObject[] allInput) {
        return allInput != null && allInput.length > 0
                && allInput[0] instanceof ProteinSequence;
    }

    /**
     * Delegates to the same container used for defaults, so exactly these three keys are added to
     * the history entry.
     */
    public void enrichHistoryEntry(HistoryEntry entry) {
        keys.enrichHistoryEntry(entry);
    }

    /**
     * Each constant's label serves both as getName and as toString, so it is the text shown for
     * the option.
     */
    public static enum LayoutOption implements Named, Described {

        INDIVIDUAL("Individual statistics layout", "Produce separat statistics output for each sequence"),
        COMPARATIVE("Comparative statistics layout", "Produce one comparative statistics output including all sequences");
        private final String label;
        private final String description;

        private LayoutOption(String label, String description) {
            this.label = label;
            this.description = description;
        }

        @Override
        public String getName() {
            return label;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
