/*
 * Defines the subsampling parameters: whether size is an absolute count or a percentage, the count
 * and percentage values, reproducible or random seeding, and shuffling. The keys sit in a group
 * tree under one top-level group, and a KeyContainer lists them all for key lookup and reset to
 * defaults. isEnabled switches on only the size key that matches the size type, and shuffle only
 * in random mode. The key checker built here sends both enablement and validation back to this
 * interpreter.
 */
package com.zalvevio.genomics.base.algo.samplereads;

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
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKeyBuilder;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;

public class ExtractSubSampleOfReadsParametersInterpreter extends AlgoParametersInterpreter {

    private static final String CLASS_KEY = "com.zalvevio.plugins.samplereads.SampleReadsInterpreter5";
    /**
     * Count and percentage share a sub-group under "Sample size", while sample type and shuffle
     * share "Sample type".
     */
    private final ParameterGroup topSampleGroup = ParameterGroup.topLevel("sample-top-group", "Sample parameters");

    private final ParameterGroup sampleSizeGroup = ParameterGroup.childOf(topSampleGroup, "Sample size");
    private final ParameterGroup sampleSizeSubGroup = ParameterGroup.childOf(sampleSizeGroup, "Sample size details");

    private final ParameterGroup sampleTypeGroup = ParameterGroup.childOf(topSampleGroup, "Sample type");

    /**
     * Mandatory and defaults to an absolute count; it decides which of the next two keys the
     * algorithm reads and which one is enabled.
     */
    public final EnumKey<SampleSizeType> sampleSizeType = Keys.newEnumKey(this, "sampleSizeType", SampleSizeType.class)
            .withOptionKey("sample-size-type")
            .labelled("Sample size type")
            .describedAs("Subsample based on a number of sequences or on a percentage of sequences")
            .defaultsTo(SampleSizeType.SAMPLE_SIZE)
            .mandatory()
            .inGroup(sampleSizeGroup)
            .done();
    /**
     * Counts reads, so a pair counts as two; at least 1, and the algorithm caps it at the input
     * read count.
     */
    public final LongKey sampleSize = Keys.newLongKey(this, "SAMPLE_SIE")
            .withOptionKey("sample-size")
            .labelled("Sample size")
            .describedAs("The number of sequences to output (paired reads count as two)")
            .optional()
            .defaultsTo(1000000L)
            .minMax(1L,Long.MAX_VALUE)
            .inGroup(sampleSizeSubGroup)
            .done();
    /**
     * Whole percent from 1 to 100 of the read count, rounded by the algorithm.
     */
    public final IntegerKey samplePercentage = Keys.newIntegerKey(this, "SAMPLE_PERCENTAGE")
            .withOptionKey("sample-pct")
            .labelled("Sample percentage")
            .describedAs("The percentage of sequences to output")
            .optional()
            .defaultsTo(20)
            .minMax(1,100)
            .inGroup(sampleSizeSubGroup)
            .done();

    /**
     * Defaults to reproducible, where the seed follows from the read count and the sample size.
     */
    public final EnumKey<SampleType> sampleType = Keys.newEnumKey(this, "sampleType", SampleType.class)
            .withOptionKey("sample-type")
            .labelled("Sample type")
            .defaultsTo(SampleType.SAMPLE_REPRODUCIBLE)
            .mandatory()
            .inGroup(sampleTypeGroup)
            .done();
    /**
     * Defaults to off, which keeps the input order.
     */
    public final BooleanKey shuffle = Keys.newBooleanKey(this, "shuffle")
            .withOptionKey("shuffle")
            .labelled("Shuffle order")
            .describedAs("Shuffle the order of the sequences in the output. When not enabled, the relative order in the original sequence list is maintained.")
            .defaultsTo(false)
            .mandatory()
            .inGroup(sampleTypeGroup)
            .done();


    /**
     * getKeyObjects and setToDefault both go through this container, so a new key must be added
     * here as well.
     */
    private final KeyContainer container = new KeyContainer(
            sampleSizeType,
            sampleSize,
            samplePercentage,
            sampleType,
            shuffle);

    public ExtractSubSampleOfReadsParametersInterpreter(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    public void enrichHistoryEntryWithCustomParameters(HistoryEntry entry, ApplicationContext applicationContext) {
        // Records only the size key that is in effect, e.g. the percentage alone in percentage
        // mode; shuffle is not recorded here.
        final Key<?> historyKey = sampleSizeType.get() == SampleSizeType.SAMPLE_SIZE ? sampleSize : samplePercentage;
        historyKey.enrichHistoryEntry(entry);
        sampleType.enrichHistoryEntry(entry);
    }

    /**
     * Compares by identity against this interpreter's own key fields; keys not named below are
     * always enabled.
     */
    public boolean isEnabled(Key<?> key) {
        if( key == sampleSize){
            return sampleSizeType.get() == SampleSizeType.SAMPLE_SIZE;
        }else if( key == samplePercentage){
                return sampleSizeType.get() == SampleSizeType.SAMPLE_PERCENTAGE;
        }else if( key == shuffle){
            return sampleType.get() == SampleType.SAMPLE_RANDOM;
        }else{
            return true;
        }
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {

        // The anonymous checker ignores the input selection and activity when deciding enablement,
        // so enablement depends only on the current parameter values.
        return new CachingKeyChecker(getAlgoParameters()) {
            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                return ExtractSubSampleOfReadsParametersInterpreter.this.isEnabled(key);
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys,
                                 AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // The passed keys and input are not looked at; validation runs through the
                // interpreter's validate with the handler, context and activity.
                ExtractSubSampleOfReadsParametersInterpreter.this.validate(handler,applicationContext,activity);
            }
        };
    }

    //
    // Inner classes
    //

    public enum SampleSizeType implements Named, Described {
        /**
         * Each constant carries the label and description it returns through Named and Described.
         */
        SAMPLE_SIZE("Sample an absolute number", "Extract a defined number of sequences from the list"),
        SAMPLE_PERCENTAGE("Sample a percentage", "Extract a percentage of the sequences from the list");

        private final String label;
        private final String description;
        SampleSizeType(String label, String description) {
            this.label = label;
            this.description = description;
        }
        public String getName() {
            return label;
        }
        public String getDescription() {
            return description;
        }
    }

    public enum SampleType implements Named, Described {
        /**
         * The description promises a repeatable sample; this holds because the algorithm derives
         * the seed from the read count and the sample size.
         */
        SAMPLE_REPRODUCIBLE("Reproducible",
                "Always return the same sample of sequences for a given sequence list with the same sample size setting"),
        SAMPLE_RANDOM("Random", "Returns a different sample each time the tool is run");

        private final String name;
        private final String description;


        SampleType(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
