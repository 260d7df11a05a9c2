/*
 * Holds the settings for a Pfam domain search: exactly one database object, whether profile
 * gathering cutoffs are used, an E-value cutoff, removal of overlaps within a clan, and two output
 * switches. A key checker built by createKeyChecker treats the significance cutoff as disabled
 * whenever cutGA is true. Its validation ignores the keys and input it is given and runs the
 * whole-set validate instead. The history method reuses the same checker, so a disabled cutoff is
 * not recorded. The raw input array is wrapped as an input selection with no channels.
 */
package com.zalvevio.api.base.algo.pfam;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.obf.ClassKeyObfuscationWorkaround;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.pfam.PfamDatabase;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PfamDomainSearchParameters extends AlgoParametersInterpreter {
    private final ParameterGroup topGroup = ParameterGroup.topLevel("references", "Search parameters");
    private final ParameterGroup databaseGroup = ParameterGroup.childOf(topGroup, "Database");
    private final ParameterGroup searchParameters = ParameterGroup.childOf(topGroup, "Search parameters");

    /**
     * There is no default, and the multiplicity of 1 to 1 requires exactly one object of type
     * PfamDatabase.
     */
    public final ClcObjectKey database = Keys.newClcObjectKey(this, "database")
            .labelled("Database")
            .describedAs("Pfam database to search.")
            .allowedTypesDescription("Pfam database")
            .allowedTypes(PfamDatabase.class)
            .withMultiplicity(1, 1)
            .withOptionKey("database")
            .inGroup(databaseGroup)
            .done();

    public final BooleanKey cutGA = Keys.newBooleanKey(this, "cutGA")
            .defaultsTo(true)
            .labelled("Use profile's gathering cutoffs")
            .describedAs("Use profile's gathering cutoffs specifically assigned to each family.")
            .withOptionKey("cut-ga")
            .inGroup(searchParameters)
            .done();

    /**
     * The builder marks the key optional before setting its range and default. The bounds 0.0 and
     * 10.0 carry the flags false and true. Read as inclusivity, a cutoff of 0 is rejected while 10
     * is accepted. The default is 1.0.
     */
    public final DoubleKey significanceCutoff = Keys.newDoubleKey(this, "significanceCutoff")
            .labelled("Significance cutoff")
            .describedAs("Using an E-value much less than 1 will give a confident prediction. " +
                    "E-values around 1 is what is expected by chance. Thus, the lower the E-value, " +
                    "the more specific the search for domains will be.")
            .inGroup(searchParameters)
            .optional()
            .minMax(0.0, false, 10.0, true)
            .defaultsTo(1.0)
            .withOptionKey("significance-cutoff")
            .done();

    public final BooleanKey removeOverlapsFromSameClan = Keys.newBooleanKey(this, "removeOverlapsFromSameClan")
            .defaultsTo(true)
            .labelled("Remove overlapping matches from the same clan")
            .describedAs("Remove overlapping matches from the same clan in post-processing, " +
                    "keeping the entry with the smallest e-value in an overlapping area.")
            .inGroup(searchParameters)
            .withOptionKey("remove-clan-overlap")
            .done();

    /**
     * Both output switches default to true. validateInner reports an error only when both are
     * turned off.
     */
    public final BooleanKey addAnnotations = Keys.newBooleanKey(this, "addAnnotations")
            .defaultsTo(true)
            .labelled("Add annotations")
            .describedAs("Add pfam domain search annotations to input sequences.")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .withOptionKey("annotate")
            .optional()
            .done();
    public final BooleanKey createTable = Keys.newBooleanKey(this, "createTable")
            .defaultsTo(true)
            .labelled("Create table")
            .describedAs("Create table of pfam domain search results.")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .withOptionKey("create-table")
            .optional()
            .done();

    /**
     * Order matters here, because enrichHistoryEntryWithRelevantParameters records keys in the
     * order getKeyObjects returns them.
     */
    private final KeyContainer keys = new KeyContainer(database, cutGA, significanceCutoff, removeOverlapsFromSameClan,
            addAnnotations, createTable);

    public PfamDomainSearchParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // The checker is built over the same AlgoParameters as this interpreter, so cutGA.get()
        // reads the live setting each time isEnabled runs.
        return new CachingKeyChecker(getAlgoParameters()) {
            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity process) throws InterruptedException {
                // The significance cutoff is ignored while gathering cutoffs are used
                if (!key.equals(significanceCutoff)) {
                    return true;
                }
                if (!cutGA.get()) {
                    return true;
                }
                return false;
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity process) throws InterruptedException {
                // The qualifier is needed because the inner class declares its own validate
                // method. An unqualified call would resolve to that method, not to the outer one.
                PfamDomainSearchParameters.this.validate(handler, applicationContext, process);
            }
        };
    }

    @Override
    public void validateInner(ParameterValidationHandler handler, ApplicationContext applicationContext, Activity process) throws InterruptedException {
        // The check passes if at least one output is chosen. When both are false, the message
        // names both keys so that both can be flagged.
        if (addAnnotations.get() || createTable.get()) {
            return;
        }
        handler.postInconsistentParameters("No output options selected", addAnnotations, createTable);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    @Override
    public String getClassKey() {
        return ClassKeyObfuscationWorkaround.replace("com_zalvevio_protein_algorithms_pfam_PfamDomainSearchParameters");
    }

    /**
     * Wraps the input array, then asks the checker about each key in container order with a
     * NullActivity and records only the enabled ones. If the checker is interrupted, the keys
     * already written stay in the entry and the rest are skipped.
     */
    public void enrichHistoryEntryWithRelevantParameters(HistoryEntry history, ApplicationContext applicationContext, final ClcObject[] inputObjects) {
        KeyChecker keyChecker = createKeyChecker(applicationContext);
        AlgoInputSelection inputSelection = asAlgoInputSelection(inputObjects);
        try {
            for (Key<?> key : getKeyObjects()) {
                if (keyChecker.isEnabled(key, inputSelection, NullActivity.INSTANCE)) {
                    key.enrichHistoryEntry(history);
                }
            }
        } catch (InterruptedException e) {
            // Interrupted: stop adding parameters to the history entry
        }
    }

    /**
     * isInputKnown is false for a null or empty array. getAllInput returns the array exactly as
     * passed, even if it is null. Because the channel list is empty, getInputOn throws for any
     * channel it is asked about.
     */
    private static AlgoInputSelection asAlgoInputSelection(final ClcObject[] inputObjects) {
        return new AlgoInputSelection() {

            @Override
            public boolean isInputKnown() {
                return inputObjects != null && inputObjects.length > 0;
            }

            @Override
            public ClcObject[] getAllInput() {
                return inputObjects;
            }

            @Override
            public List<ChannelDescription<? extends ClcObject>> getInputChannels() {
                return Collections.emptyList();
            }

            @Override
            public ClcObject[] getInputOn(ChannelDescription<? extends ClcObject> channel) {
                throw new IllegalArgumentException("Unknown channel "+channel);
            }
        };
    }

}
