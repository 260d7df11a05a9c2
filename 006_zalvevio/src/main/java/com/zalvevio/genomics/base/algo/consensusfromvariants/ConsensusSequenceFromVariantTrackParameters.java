/*
 * Defines the parameters for building a consensus sequence from a variant track: one reference
 * input, an optional feature track of low-coverage regions, frequency thresholds that decide
 * whether a variant is included, replaced by ambiguity or dropped, and which outputs to create.
 * Keys are built as fields, placed in a top-level group with track and variant-handling children,
 * and collected in a key container that drives defaults and key listing. Validation rejects an
 * ambiguity threshold above the minimum frequency; the key checker disables the frameshift
 * frequency while frameshift variants are ignored and sends validation back to this class.
 */
package com.zalvevio.genomics.base.algo.consensusfromvariants;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;

import java.util.Collection;
import java.util.Set;

public class ConsensusSequenceFromVariantTrackParameters extends
		AlgoParametersInterpreter {

    /**
     * Groups are declared before the keys because field initializers run in textual order and each
     * key's inGroup call reads these fields.
     */
    private final ParameterGroup top         = ParameterGroup.topLevel("top", "Parameters");
    private final ParameterGroup trackGroup       = ParameterGroup.childOf(this.top, "Tracks");
    private final ParameterGroup filterGroup      = ParameterGroup.childOf(this.top, "Variant handling");


    /**
     * An inner (non-static) class so it can read the current values of the outer instance's keys.
     */
    private class ConsensusSequenceFromVariantTrackKeyChecker extends CachingKeyChecker {

        private final ApplicationContext applicationContext;

        public ConsensusSequenceFromVariantTrackKeyChecker(
                final ApplicationContext applicationContext) {
            super(ConsensusSequenceFromVariantTrackParameters.this.getAlgoParameters());
            this.applicationContext = applicationContext;
        }

        @Override
        public boolean isEnabled(final Key<?> key, final AlgoInputSelection input,
                final Activity a) throws InterruptedException {
            // The frameshift frequency is editable only when frameshift variants are not ignored;
            // with the default of true it starts disabled.
            if (key.equals(ConsensusSequenceFromVariantTrackParameters.this.minimumFrequencyForFrameshift)) {
                return !ConsensusSequenceFromVariantTrackParameters.this.ignoreFrameshiftVariants.get();
            }
            // all other keys enabled
            return true;
        }

        @Override
        public void validate(final Collection<? extends Key<?>> keys, final AlgoInputSelection input,
                final ParameterValidationHandler handler, final Activity a) throws InterruptedException {
            // The keys passed in are not consulted; the whole parameter set is validated on every
            // call.
            ConsensusSequenceFromVariantTrackParameters.this.validate(handler, this.applicationContext, a);
        }
    }

    /**
     * Both bounds are inclusive for all three frequency keys, so 0 and 1 are accepted.
     */
    private static final double FREQ_MIN = 0.0;
    private static final double FREQ_MAX = 1.0;

    /**
     * Exactly one reference, which is either a nucleotide sequence or a symbol track.
     */
    public final ClcObjectKey references = Keys.newClcObjectKey(this, "references")
            .withOptionKey("references")
            .labelled("References")
            .allowedTypes(NucleotideSequenceSource.class, SymbolTrack.class)
            .withMultiplicity(1, 1)
            .inGroup(this.trackGroup)
            .done();
    /**
     * Zero or one feature track, and it must share its genome with the rest of the input.
     */
    public final ClcObjectKey ignoreRegionTrack = Keys.newClcObjectKey(this, "ignoreRegionTrack")
    		.withOptionKey("ignore-region-track")
    		.labelled("Low coverage regions")
    		.allowedTypes(FeatureTrack.class)
    		.allowAddWhen(SelectionAddConstraint.SAME_GENOME)
            .withMultiplicity(0, 1)
            .inGroup(this.trackGroup)
            .done();


    /**
     * A variant at exactly 0.8 is included, since the description says "at or above".
     */
    public final DoubleKey minimumFrequency = Keys.newDoubleKey(this, "minimumFrequency")
    		.withOptionKey("minimum-frequency")
    		.labelled("Minimum frequency for inclusion")
    		.describedAs("Variants with frequency at or above this value will be included in the consensus sequence. Enter frequency as a number between 0 and 1")
    		.mandatory()
    		.defaultsTo(0.8)
    		.minMax(FREQ_MIN, true, FREQ_MAX, true)
    		.inGroup(this.filterGroup)
    		.done();

    /**
     * Per the description, with the defaults 0.5 and 0.8 a variant at 0.85 is included, one at 0.6
     * is replaced by Ns and one at 0.4 is dropped; indels are not handled this way.
     */
    public final DoubleKey ambiguityThresholdFrequency = Keys.newDoubleKey(this, "ambiguityThreshold")
            .withOptionKey("ambiguity-threshold")
            .labelled("Ambiguity threshold")
            .describedAs("Variants with frequency below this value will not be included in the consensus sequence. Variants with a frequency between the Ambiguity threshold and the Minimum frequency for inclusion  will be treated as noise and be replaced by Ns in the consensus sequence. Note that this does not apply to indels. Enter frequency as a number between 0 and 1")
            .mandatory()
            .defaultsTo(0.5)
            .minMax(FREQ_MIN, true, FREQ_MAX, true)
            .inGroup(this.filterGroup)
            .done();


    /**
     * Defaults to true, which keeps minimumFrequencyForFrameshift disabled through the key
     * checker.
     */
    public final BooleanKey ignoreFrameshiftVariants = Keys.newBooleanKey(this, "ignoreFramehiftVariants")
            .withOptionKey("ignore-fs")
            .labelled("Ignore frameshift variants")
            .mandatory()
            .defaultsTo(true)
            .inGroup(this.filterGroup)
            .done();


    /**
     * The default of 1.0 means that, when frameshifts are not ignored, only frameshift indels at
     * full frequency are included.
     */
    public final DoubleKey minimumFrequencyForFrameshift = Keys.newDoubleKey(this, "minimumFrequencyForFrameshift")
            .withOptionKey("minimum-frequency-fs")
            .labelled("Minimum frequency for frameshift variants")
            .describedAs("Frameshift indels must have a frequency at or above this value to be included in the consensus sequence. Enter frequency as a number between 0 and 1")
            .mandatory()
            .defaultsTo(1.0)
            .minMax(FREQ_MIN, true, FREQ_MAX, true)
            .inGroup(this.filterGroup)
            .done();


    /**
     * By default a sequence track is created and a sequence list is not.
     */
    public final BooleanKey createSequenceTrack = Keys.newBooleanKey(this, "createSequenceTrack")
    		.withOptionKey("create-sequence-track")
    		.labelled("Create Sequence Track")
            .mandatory()
            .defaultsTo(true)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();
    public final BooleanKey createSequenceList = Keys.newBooleanKey(this, "createSequenceList")
            .withOptionKey("create-sequence-list")
            .labelled("Create Sequence List")
    		.mandatory()
            .defaultsTo(false)
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    /**
     * Must follow every key field because it is initialized in textual order; a key left out of
     * this container is neither reset by setToDefault nor returned by getKeyObjects or getKeys.
     */
    private final KeyContainer keys = new KeyContainer(this.references,
            this.ignoreRegionTrack,
    		this.minimumFrequency,
            this.ambiguityThresholdFrequency,
            this.ignoreFrameshiftVariants,
            this.minimumFrequencyForFrameshift,
            this.createSequenceTrack, this.createSequenceList);

    public ConsensusSequenceFromVariantTrackParameters(
            final AlgoParameters parameters) {
        super(parameters);
    }

    public String getClassKey() {
        // A fixed literal rather than one derived from the class, so it stays the same if the
        // class is renamed or moved.
        return "com.zalvevio.genomics.base.algo.consensus.ConsensusSequenceFromVariantTrackParameters";
    }

    @Override
    public void setToDefault() {
        this.keys.setToDefault();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return this.keys.getKeys();
    }

    public Set<String> getKeys() {
        return this.keys.getKeySet();
    }

    @Override
    protected void validateInner(final ParameterValidationHandler validatorHandler,
            final ApplicationContext applicationContext,
            final Activity activity) throws InterruptedException {
        super.validateInner(validatorHandler, applicationContext, activity);

        double minFrequency = this.minimumFrequency.get();
        double minNoiseFrequency = this.ambiguityThresholdFrequency.get();
        // For example, a minimum frequency of 0.5 with an ambiguity threshold of 0.7 posts an
        // inconsistency naming both keys; equal values pass.
        if(minFrequency < minNoiseFrequency) {
        	validatorHandler.postInconsistentParameters("The noise frequency cannot be above the minimum frequency", this.minimumFrequency, this.ambiguityThresholdFrequency);
        }
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // Each call builds a new checker bound to the given context and to these parameters.
        return new ConsensusSequenceFromVariantTrackKeyChecker(applicationContext);
    }
}
