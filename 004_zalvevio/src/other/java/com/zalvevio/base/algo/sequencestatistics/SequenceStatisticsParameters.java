/*
 * Defines the user options for a sequence statistics run and the rules that turn them on and check
 * them. Three keys are declared in one parameter group tree: a layout choice, a flag for comparing
 * against an amino acid background distribution, and the species that distribution is based on. A
 * KeyContainer holds the three keys and handles defaults, the key set and history entries for
 * them. The key checker enables the two background keys only when the input is unknown or its
 * first object is a protein sequence, and its validate step reports when the comparative layout or
 * the background flag does not fit the input.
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

    /**
     * Each constant carries a display name and a description; toString returns the name, so the
     * name is what shows wherever the option is printed.
     */
    public enum LayoutOption implements Named, Described {
        INDIVIDUAL("Individual statistics layout",
                "Produce separat statistics output for each sequence"),
        COMPARATIVE("Comparative statistics layout",
                "Produce one comparative statistics output including all sequences");

        private final String name;
        private final String description;

        LayoutOption(String name, String description) {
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

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The layout and background groups are children of this top group, which sets how the keys are
     * grouped for display.
     */
    final public ParameterGroup topGroup = ParameterGroup.topLevel("seq-stat-top-group", "Parameters");
    final public ParameterGroup layoutGroup = ParameterGroup.childOf(topGroup, "Layout");
    final public ParameterGroup backgroundDistGroup = ParameterGroup.childOf(topGroup, "Background distribution (for proteins)");


    final public EnumKey<LayoutOption> layout = Keys.newEnumKey(this, "layoutOptions", LayoutOption.class)
            .inGroup(layoutGroup)
            .withOptionKey("layout-options")
            .labelled("Layout")
            .describedAs("Result to be outputtet in a single or multiple reports")
            .defaultsTo(LayoutOption.INDIVIDUAL)
            .done();

    final public BooleanKey includeBackgroundDistOfAminoAcids = Keys.newBooleanKey(this, "includeBackgroundDistAminoAcids")
            .inGroup(backgroundDistGroup)
            .withOptionKey("include-background-dist")
            .labelled("Include background distribution of amino acids")
            .describedAs("Compare with background distribution from the UniProt database")
            .defaultsTo(false)
            .done();


    final public EnumKey<AminoAcidBackgroundDistributions.DistributionNamesEnum> basedOn =
            Keys.newEnumKey(this, "basedOn", AminoAcidBackgroundDistributions.DistributionNamesEnum.class)
            .inGroup(backgroundDistGroup)
            .withOptionKey("based-on")
            .labelled("Based on")
            .describedAs("If comparing with background distribution, use this species")
            .defaultsTo(AminoAcidBackgroundDistributions.DistributionNamesEnum.HUMAN)
            .done();


    /**
     * Only keys listed here are reset by setToDefault, reported by getKeys and getKeyObjects, and
     * written into history entries, so a new key must be added here too.
     */
    final private KeyContainer keys = new KeyContainer(layout, includeBackgroundDistOfAminoAcids, basedOn);

    public SequenceStatisticsParameters(AlgoParameters parameters) {
        super(parameters);
    }

    /**
     * Returns a fixed string, not a value computed from the class, so moving or renaming the class
     * leaves it unchanged.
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
        return new CachingKeyChecker(getAlgoParameters()) {
            @Override
            public boolean isEnabled( Key<?> key, AlgoInputSelection inputSelection, Activity activity) throws InterruptedException {
                // Checking this key has a side effect: when the known input is not protein, the
                // flag is forced to false, which also switches off basedOn below.
                if ( key == includeBackgroundDistOfAminoAcids) {
                    final boolean enable = !inputSelection.isInputKnown() || useProteinSequences(inputSelection.getAllInput());
                    if (!enable) {
                        includeBackgroundDistOfAminoAcids.put(false);
                    }
                    return enable;
                } else if( key == basedOn) {
                    // basedOn reads the flag's current value, so once the flag is false, whether
                    // by the user or by the reset above, the species choice is disabled whatever
                    // the input is.
                    if (includeBackgroundDistOfAminoAcids.get() == false) {
                        return false;
                    }
                    if ( inputSelection.isInputKnown()) {
                        return useProteinSequences(inputSelection.getAllInput());
                    }
                    return true;
                }

                return true;
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection inputSelection,
                                 ParameterValidationHandler validationHandler, Activity activity) throws InterruptedException {

                for( Key<?> key : keys) {
                    // Disabled keys are skipped, so a value the user cannot change is never
                    // reported as invalid. If this loop reaches the background flag and the input
                    // is known and not protein, isEnabled has already reset the flag to false
                    // before the check further down reads it.
                    if ( isEnabled( key, inputSelection, activity )) {
                        key.validateCurrent(validationHandler, applicationContext);
                    }
                }

                // These cross-checks run only when the input is known, so the parameters can still
                // be set up before any input is chosen.
                if ( layout.get() == LayoutOption.COMPARATIVE && inputSelection.isInputKnown()) {
                    if (!multiInput(inputSelection.getAllInput())) {
                        validationHandler.postInconsistentParameters(
                                "Comparative not possible with only one input",
                                layout
                        );
                    }
                }

                // check for protein sequences, if amino acids background distribution
                // is include in calculation
                if ( includeBackgroundDistOfAminoAcids.get() && inputSelection.isInputKnown()) {
                    if (!useProteinSequences(inputSelection.getAllInput())) {
                        validationHandler.postInconsistentParameters("Cannot include background distribution of amino acids, when input is not proteins",
                        includeBackgroundDistOfAminoAcids);
                    }
                }




            }
        };
    }

    /**
     * Counts as multiple input when there is more than one object, or when the only object is a
     * SequenceList holding more than one sequence. A single plain sequence, a one-sequence list,
     * or null gives false.
     */
    public Boolean multiInput(ClcObject[] clcObjects) {
        if (clcObjects == null) {
            return false;
        }
        if (clcObjects.length > 1) {
            return true;
        } else if (clcObjects.length == 1 && clcObjects[0] instanceof SequenceList && ((SequenceList)clcObjects[0]).size()>1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the first object is checked, so input whose first object is a ProteinSequence counts as
     * protein whatever follows it. Null or empty input gives false.
     */
    public boolean useProteinSequences(ClcObject[] clcObjects) {
        return clcObjects != null && clcObjects.length > 0 && clcObjects[0] instanceof ProteinSequence;
    }

    public void enrichHistoryEntry(HistoryEntry historyEntry) {
        // Records the current values of all three keys in the given history entry.
        keys.enrichHistoryEntry(historyEntry);
    }
}
