/*
 * Holds the user-settable options for trimming nucleotide sequence reads: whether to discard
 * earlier trim, quality-score trimming with a limit, ambiguity-character trimming with a residue
 * cap, vector trimming against UniVec or user-supplied sequences with a strictness level, and
 * whether to create a report. Each option is a key built through the same builder chain with this
 * interpreter as owner, then gathered into one KeyContainer to which defaulting and key listing
 * delegate. Validation runs the superclass checks first, then posts an error when no trimming
 * method is on or when an enabled method lacks its value. The inner key checker routes validation
 * back to this object and reports dependent keys as disabled while their switch is off.
 */
package com.zalvevio.main.base.algo.trim;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

import java.util.Collection;
import java.util.Set;

public class TrimSequencesParameters extends AlgoParametersInterpreter {

    /**
     * Identifier returned by getClassKey; it is fixed for every instance.
     */
    private static final String CLASS_KEY = "trim_sequences_parameters";

    /**
     * One top-level group with two children; each key's inGroup call places it under one of the
     * children, except createReport, which goes to the shared output options group.
     */
    private final ParameterGroup trimParametersGroup = ParameterGroup.topLevel("trimParametersGroup", "Set trim parameters");
    private final ParameterGroup sequenceTrimmingGroup = ParameterGroup.childOf(trimParametersGroup, "Sequence trimming");
    private final ParameterGroup vectorTrimmingGroup = ParameterGroup.childOf(trimParametersGroup, "Vector trimming");

    /**
     * No validation rule or enablement rule refers to this key, so it is always enabled and never
     * checked beyond the superclass validation.
     */
    public final BooleanKey removeOldTrim = Keys.newBooleanKey(this, "removeOldTrim")
            .withOptionKey("remove-old-trim")
            .labelled("Ignore existing trim information")
            .describedAs("Resets any trimming previously performed on sequence reads")
            .defaultsTo(true)
            .inGroup(sequenceTrimmingGroup)
            .done();

    public final BooleanKey doQualityTrim = Keys.newBooleanKey(this, "doQualityTrim")
            .withOptionKey("do-quality-trim")
            .labelled("Trim using quality scores")
            .describedAs("Trim ends using the prediction reliability calculated by the base-caller")
            .defaultsTo(true)
            .inGroup(sequenceTrimmingGroup)
            .done();

    /**
     * Enabled only while doQualityTrim is true, and validateKeys requires a value only in that
     * case.
     */
    public final DoubleKey qualityLimit = Keys.newDoubleKey(this, "qualityLimit")
            .withOptionKey("quality-limit")
            .labelled("Quality limit")
            .describedAs("Decreasing this value causes more stringent trimming")
            .defaultsTo(0.05)
            .minMax(0.0, false, null, false)
            .inGroup(sequenceTrimmingGroup)
            .done();

    public final BooleanKey doAmbiguousTrim = Keys.newBooleanKey(this, "doAmbiguousTrim")
            .withOptionKey("do-ambiguous-trim")
            .labelled("Trim using ambiguous nucleotides")
            .describedAs("Trim ends based on the presence of ambiguity characters, e.g. N")
            .defaultsTo(true)
            .inGroup(sequenceTrimmingGroup)
            .done();

    /**
     * Enabled only while doAmbiguousTrim is true; a null value is reported as missing only when
     * that switch is on.
     */
    public final IntegerKey ambiguousLimit = Keys.newIntegerKey(this, "ambiguousLimit")
            .withOptionKey("ambiguous-limit")
            .labelled("Residues")
            .describedAs("Maximum number of ambiguities allowed after trimming." +
                    " Decreasing this value causes more stringent trimming.")
            .defaultsTo(2)
            .minMax(0, null)
            .inGroup(sequenceTrimmingGroup)
            .done();

    public final BooleanKey doVectorTrim = Keys.newBooleanKey(this, "doVectorTrim")
            .withOptionKey("do-vector-trim")
            .labelled("Trim contamination from vectors in UniVec database")
            .describedAs("Trim away regions which have a significant match to the UniVec database")
            .defaultsTo(false)
            .inGroup(vectorTrimmingGroup)
            .done();

    public final BooleanKey doUserVectorTrim = Keys.newBooleanKey(this, "doUserVectorTrim")
            .withOptionKey("do-user-vector-trim")
            .labelled("Trim contamination from sequences")
            .describedAs("Trim away regions which have a significant match to user defined sequences")
            .defaultsTo(false)
            .inGroup(vectorTrimmingGroup)
            .done();

    /**
     * Marked optional, so its presence is enforced only by validateKeys, and only when
     * doUserVectorTrim is true; it accepts either a single nucleotide sequence or a list of them.
     */
    public final ClcObjectKey userVectorTrimSequences = Keys.newClcObjectKey(this, "userVectorTrimSequences")
            .withOptionKey("user-vector-trim-sequences")
            .allowedTypes(NucleotideSequence.class, NucleotideSequenceList.class)
            .labelled("Trim using sequences")
            .optional()
            .inGroup(vectorTrimmingGroup)
            .done();

    /**
     * Shared by both vector trimming modes; isEnabled turns it on when either doVectorTrim or
     * doUserVectorTrim is set.
     */
    public final EnumKey<DatabaseTrimCategory> vectorTrimLimit = Keys.newEnumKey(this, "vectorTrimLimit", DatabaseTrimCategory.class)
            .withOptionKey("vector-trim-limit")
            .labelled("Hit limit")
            .describedAs("The level of strictness employed when trimming vector contamination")
            .defaultsTo(DatabaseTrimCategory.MODERATE)
            .inGroup(vectorTrimmingGroup)
            .done();

    public final BooleanKey createReport = Keys.newBooleanKey(this, "createReport")
            .withOptionKey("create-report")
            .labelled("Create report")
            .describedAs("Create a detailed report of which reads were trimmed")
        	.defaultsTo(true)
        	.inGroup(ParameterGroup.OUTPUT_OPTIONS)
        	.done();

    /**
     * Every key must be listed here: setToDefault, getKeyObjects and getKeys all read only this
     * container, so a key left out would keep its value on reset and be absent from the key
     * listings.
     */
    private final KeyContainer keys = new KeyContainer(
            removeOldTrim, doQualityTrim, qualityLimit, doAmbiguousTrim, ambiguousLimit,
            doVectorTrim, doUserVectorTrim, userVectorTrimSequences, vectorTrimLimit,
            createReport
    );

    /**
     * The key fields are built in initializers that run after super(parameters) returns, so each
     * builder receives an interpreter the superclass has already set up.
     */
    public TrimSequencesParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        return new TrimSequencesKeyChecker(applicationContext);
    }

    @Override
    protected void validateKeys(ParameterValidationHandler validatorHandler, ApplicationContext context) {
        // Superclass checks run first, so the rules below add to its reports rather than replace
        // them.
        super.validateKeys(validatorHandler, context);
        // Only the four trimming switches count here; with all four false one inconsistency naming
        // them is posted, whatever removeOldTrim and createReport hold.
        if (!doQualityTrim.get() && !doAmbiguousTrim.get() && !doVectorTrim.get() && !doUserVectorTrim.get()) {
            validatorHandler.postInconsistentParameters("No trimming selected",
                    doQualityTrim, doAmbiguousTrim, doVectorTrim, doUserVectorTrim);
        }
        // A missing limit matters only when its switch is on; for example, doQualityTrim false
        // with a null qualityLimit posts nothing.
        if (doQualityTrim.get() && qualityLimit.get() == null) {
            validatorHandler.postMissingParameter(qualityLimit);
        }
        if (doAmbiguousTrim.get() && ambiguousLimit.get() == null) {
            validatorHandler.postMissingParameter(ambiguousLimit);
        }
        if (doUserVectorTrim.get() && userVectorTrimSequences.get() == null) {
            validatorHandler.postMissingParameter(userVectorTrimSequences);
        }
    }

    /**
     * A non-static inner class, so it reads the outer key fields directly and always reflects
     * their current values.
     */
    private class TrimSequencesKeyChecker extends CachingKeyChecker {

        private final ApplicationContext applicationContext;

        public TrimSequencesKeyChecker(ApplicationContext applicationContext) {
            // Built on the same AlgoParameters as the outer interpreter, so both read one set of
            // stored values.
            super(TrimSequencesParameters.this.getAlgoParameters());
            this.applicationContext = applicationContext;
        }

        @Override
        public void validate(Collection<? extends Key<?>> collection, AlgoInputSelection algoInputSelection, ParameterValidationHandler aph, Activity activity)
                throws InterruptedException {

            // The key collection and input selection are ignored; the whole outer parameter set is
            // validated with the context captured at construction.
            TrimSequencesParameters.this.validate(aph, applicationContext, activity);
        }

        @Override
        public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity)
                throws InterruptedException {

            // Each dependent key is enabled exactly when its controlling switch is true; for
            // example, with doVectorTrim false and doUserVectorTrim true, vectorTrimLimit is
            // enabled but userVectorTrimSequences follows only doUserVectorTrim.
            if (qualityLimit.equals(key)) {
                return doQualityTrim.get();
            } else if (ambiguousLimit.equals(key)) {
                return doAmbiguousTrim.get();
            } else if (userVectorTrimSequences.equals(key)) {
                return doUserVectorTrim.get();
            } else if (vectorTrimLimit.equals(key)) {
                // The hit limit applies to both UniVec and user-sequence trimming
                return doVectorTrim.get() || doUserVectorTrim.get();
            }
            // Keys with no dependency, including all the boolean switches and createReport, are
            // always enabled.
            return true;
        }
    }
}
