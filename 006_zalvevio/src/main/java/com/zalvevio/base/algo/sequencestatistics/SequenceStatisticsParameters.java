package com.zalvevio.base.algo.sequencestatistics;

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
import com.zalvevio.api.clc.base.algo.report.AminoAcidBackgroundDistributions;
import com.zalvevio.api.clc.util.bioinformatics.ProteinStatisticTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

/** Parameter interpreter for SequenceStatistics */
public class SequenceStatisticsParameters extends AlgoParametersInterpreter {

    /** Top group for SequenceStatistics. */
    public final ParameterGroup topGroup = ParameterGroup.topLevel("seq-stat-top-group", "Parameters");

    /** Layout group for sequence statistics. */
    public final ParameterGroup layoutGroup = ParameterGroup.childOf(topGroup, "Layout");

    /** Protein sequence group for sequence statistics, where user can decided, if protein background distribution should be added*/
    public final ParameterGroup proteinSettingsGroup = ParameterGroup.childOf(topGroup, "Protein analysis settings");

    /** Key for different layout options. */
    public final EnumKey<LayoutOptions> layout = Keys.newEnumKey(this, "layoutOptions", LayoutOptions.class).inGroup(layoutGroup).
    				withOptionKey("layout-options").labelled("Layout").describedAs("Result to be outputtet in a single or multiple reports").defaultsTo(LayoutOptions.INDIVIDUAL).done();

    /** Key for including background distribution of Amino Acids in sequence statistics. */
    public final BooleanKey includeBackgroundDistOfAminoAcids = Keys.newBooleanKey(this, "includeBackgroundDistAminoAcids").
                        inGroup(proteinSettingsGroup).withOptionKey("include-background-dist").labelled("Include background distribution of amino acids").
                        describedAs("Compare with background distribution from the UniProt database").defaultsTo(false).done(); 

    /** Key for choosing species to base background distribution on */
    public final EnumKey<AminoAcidBackgroundDistributions.DistributionNamesEnum> basedOn = Keys.newEnumKey(this, "basedOn", 
    				AminoAcidBackgroundDistributions.DistributionNamesEnum.class).     				 
                    inGroup(proteinSettingsGroup).withOptionKey("based-on").labelled("Based on").
                    describedAs("If comparing with background distribution, use this species").defaultsTo(AminoAcidBackgroundDistributions.DistributionNamesEnum.HUMAN).done();

    /** Key for choosing which extinction coefficients to use */
    public final EnumKey<ProteinStatisticTools.ExtinctionCoeff> extinctionCoefficients = Keys.newEnumKey(this, "extinction-coefficient",
            ProteinStatisticTools.ExtinctionCoeff.class).inGroup(proteinSettingsGroup).labelled("Extinction coefficients").
            describedAs("Coefficient set used for calculating the extinction coefficient").defaultsTo(ProteinStatisticTools.ExtinctionCoeff.GILL_ET_AL).done();

    /**
     * Keys stored in this container
     */
    private final KeyContainer keys = new KeyContainer(layout, includeBackgroundDistOfAminoAcids, basedOn, extinctionCoefficients);

    /**
     * Create a SequenceStatistics parameter interpreter
     * @param parameters the parameters backing the interpreter
     */
    public SequenceStatisticsParameters(AlgoParameters parameters) {
        super(parameters);
    }

    /**
     * {@inheritDoc}
     */
    public String getClassKey() {
        // The key is a fixed string, so moving or renaming the class does not change it.
        return "com.zalvevio.base.algo.sequencestatistics.SequenceStatisticsParameters";
    }

    /**
     * {@inheritDoc}
     */
    public void setToDefault() {
        // Resets all four keys in the container: layout, background flag, species and extinction
        // coefficients.
        keys.setToDefault();
    }

    /**
     * {@inheritDoc}
     */
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    /**
     * {@inheritDoc}
     */
    public Collection<Key<?>> getKeyObjects() {
        // validate in createKeyChecker walks this collection, so a key left out of the container
        // is never validated.
        return keys.getKeys();
    }

    /**
     * {@inheritDoc}
     */
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // The checker closes over this interpreter's keys. isEnabled and validate read and write
        // this instance's parameter values.
        return new CachingKeyChecker(getAlgoParameters()) {


            // isEnabled is not read-only. For the background flag it can write a new value into
            // the parameters.
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                if (key == includeBackgroundDistOfAminoAcids) {
                    // If the known input does not start with a protein sequence, the value is set to false
                    boolean result = !input.isInputKnown() || useProteinSequences(input.getAllInput());
                    if (!result){
                        // The flag is forced off whenever known input does not start with a
                        // protein. Switching the input to proteins later does not turn it back on.
                        includeBackgroundDistOfAminoAcids.put(Boolean.FALSE);
                    }
                    return result;
                } else if (key == basedOn) {
                    // The species choice is enabled only when the background flag is set and the
                    // input is unknown or starts with a protein.
                    return (includeBackgroundDistOfAminoAcids.get() && (!input.isInputKnown() || useProteinSequences(input.getAllInput())));
                } else {
                    return true;
                }
            }

            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                for (Key<?> key : keys) {
                    // Keys that are disabled for the current input are not validated. Calling
                    // isEnabled here may also reset the background flag.
                    if (isEnabled(key, input, activity)) {
                        key.validateCurrent(handler, applicationContext);
                    }
                }
                // This is skipped while the input is unknown. A single SequenceList holding more
                // than one sequence counts as multiple input.
                if (layout.get() == LayoutOptions.COMPARATIVE && input.isInputKnown() && !multiInput(input.getAllInput())){
                    handler.postInconsistentParameters("Comparative not possible with only one input", layout);

                }
                // This runs after the loop above. There, isEnabled may already have reset the flag
                // to false for known input that does not start with a protein.
                if (includeBackgroundDistOfAminoAcids.get() && input.isInputKnown() && !useProteinSequences(input.getAllInput())){
                    handler.postInconsistentParameters("Cannot include background distribution of amino acids, when input is not proteins",
                            includeBackgroundDistOfAminoAcids);
                }


            }
        };
    }

    /**
     * Returns true if several sequences are selected by the input handler.(multi input)
     * @param input the list of the input objects inputtet by the handler
     * @return a boolean answer to if multi input are present
     */
    public Boolean multiInput(ClcObject[] input)  {
        // Any two or more objects count, whatever their type. For example, one list of 3 sequences
        // gives true, while one list of 1 or one sequence gives false.
        return input != null && (input.length > 1 || (input.length == 1 && input[0] instanceof SequenceList &&
                ((SequenceList)input[0]).size() > 1));
    }

    /**
     * Returns true if the first of the input objects inputtet by the input handler is a protein sequence.
     * @param input the list of the input objects inputtet by the handler
     * @return true if the first input object is a protein sequence
     */
    public boolean useProteinSequences(ClcObject[] input) {
        // Only the first object's type is checked, and it must itself be a ProteinSequence. Null
        // or empty input gives false.
        return input != null && input.length > 0 && input[0] instanceof ProteinSequence;
    }

    /**
     * {@inheritDoc}
     */
    public void enrichHistoryEntry(HistoryEntry entry) {
        keys.enrichHistoryEntry(entry);
    }

    /** Layout options */
    public enum LayoutOptions implements Named, Described {
        /** Individual statistics layout*/
        INDIVIDUAL("Individual statistics layout", "Produce separat statistics output for each sequence"),
        /** Comparative statistics layout */
        COMPARATIVE("Comparative statistics layout", "Produce one comparative statistics output including all sequences");

        /** The name of the element */
        private final String name;
        /** The description of the element */
        private final String description;

        /**
         * Constructor
         */
        private LayoutOptions(String name, String description) {
            this.name = name;
            this.description = description;
        }

        /**
         * {@inheritDoc}
         */
        public String getName() {
            return name;
        }

        /**
         * {@inheritDoc}
         */
        public String getDescription() {
            return description;
        }

        /**
         * {@inheritDoc}
         */
        public String toString() {
            // toString returns the display name, so the enum shows its label wherever it is
            // printed.
            return name;
        }
    }

}
