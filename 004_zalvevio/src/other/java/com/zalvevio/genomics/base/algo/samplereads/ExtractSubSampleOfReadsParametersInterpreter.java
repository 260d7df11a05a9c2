/*
 * Declares the parameters for read sub-sampling: a size mode, an absolute sample size, a
 * percentage, and a reproducible-or-random selection mode, arranged in nested groups. A single
 * KeyContainer supplies the key list and the defaults. The key checker enables only the size key
 * that matches the chosen size mode. The history entry records that one size key together with the
 * selection mode, leaving out the inactive size key.
 */
package com.zalvevio.genomics.base.algo.samplereads;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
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

/**
 * Parameter interpreter for extracting a sub-sample of reads.
 */
public class ExtractSubSampleOfReadsParametersInterpreter extends AlgoParametersInterpreter {

    /**
     * The chosen value decides which of sampleSize or samplePercentage is enabled and recorded in
     * history.
     */
    public enum SampleSizeMode implements Named {
        SAMPLE_SIZE("Sample an absolute number"), SAMPLE_PERCENTAGE("Sample a percentage");
        private String label;

        private SampleSizeMode(final String label) {
            this.label = label;
        }

        public String getName() {
            return label;
        }
    }

    /**
     * Each constant carries a display label and a description for the selection choice.
     */
    public enum SampleSelectionMode implements Named, Described {
        SAMPLE_REPRODUCIBLE("Reproducible", "Always returns the same sample for a given sample size or percentage"),
        SAMPLE_RANDOM("Random", "Returns a different sample each time the tool is run");
        private final String label;
        private final String description;

        private SampleSelectionMode(final String label, final String description) {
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

    /**
     * The groups nest as top, then size, then size details, with type as a second child of top.
     * The two size keys share the details group.
     */
    private final ParameterGroup topSampleGroup = ParameterGroup.topLevel("sample-top-group", "Sample parameters");
    private final ParameterGroup sampleSizeGroup = ParameterGroup.childOf(topSampleGroup, "Sample size");
    private final ParameterGroup sampleSizeSubGroup = ParameterGroup.childOf(sampleSizeGroup, "Sample size details");
    private final ParameterGroup sampleTypeGroup = ParameterGroup.childOf(topSampleGroup, "Sample type");

    /**
     * This key is mandatory with a default of SAMPLE_SIZE, so it always has a value that isEnabled
     * and enrichHistoryEntryWithCustomParameters can read.
     */
    public final EnumKey<SampleSizeMode> sampleSizeType = Keys
            .newEnumKey(this, "sampleSizeType", SampleSizeMode.class)
            .withOptionKey("sample-size-type")
            .labelled("Sample size type")
            .describedAs("Whether the size of the sub-sample should be based on a number of read or a percentage of reads")
            .defaultsTo(SampleSizeMode.SAMPLE_SIZE)
            .mandatory()
            .inGroup(sampleSizeGroup)
            .done();

    /**
     * The key is optional because it is disabled in percentage mode. Its range is 1 to
     * Long.MAX_VALUE and it defaults to one million.
     */
    public final LongKey sampleSize = Keys

            .newLongKey(this, "SAMPLE_SIE")
            .withOptionKey("sample-size")
            .labelled("Sample size")
            .describedAs("The size of the sub-sample in terms of reads (paired reads count as two)")
            .optional()
            .defaultsTo(1000000L)
            .minMax(1L, Long.MAX_VALUE)
            .inGroup(sampleSizeSubGroup)
            .done();

    /**
     * Accepts whole percentages from 1 to 100 and defaults to 20. It is enabled only in percentage
     * mode.
     */
    public final IntegerKey samplePercentage = Keys
            .newIntegerKey(this, "SAMPLE_PERCENTAGE")
            .withOptionKey("sample-pct")
            .labelled("Sample percentage")
            .describedAs("The percentage of the sub-sample in terms of reads (for single reads) and of pairs of reads (for paired reads)")
            .optional()
            .defaultsTo(20)
            .minMax(1, 100)
            .inGroup(sampleSizeSubGroup)
            .done();

    /**
     * This key is mandatory and defaults to SAMPLE_REPRODUCIBLE. It is always enabled and always
     * recorded in history.
     */
    public final EnumKey<SampleSelectionMode> sampleType = Keys
            .newEnumKey(this, "sampleType", SampleSelectionMode.class)
            .withOptionKey("sample-type")
            .labelled("Sample type")
            .defaultsTo(SampleSelectionMode.SAMPLE_REPRODUCIBLE)
            .mandatory()
            .inGroup(sampleTypeGroup)
            .done();

    /**
     * getKeyObjects and setToDefault both go through this container, so a new key must be added
     * here to be listed or reset.
     */
    private final KeyContainer container = new KeyContainer(sampleSizeType, sampleSize, samplePercentage, sampleType);

    public ExtractSubSampleOfReadsParametersInterpreter(final AlgoParameters algoParameters) {
        super(algoParameters);
    }

    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    public void setToDefault() {
        container.setToDefault();
    }

    public String getClassKey() {
        return "com.zalvevio.plugins.samplereads.SampleReadsInterpreter5";
    }

    /**
     * Only the size key matching the current mode is recorded, so a percentage run does not log
     * the unused absolute size, and the reverse.
     */
    public void enrichHistoryEntryWithCustomParameters(final HistoryEntry he, final ApplicationContext c) {
        Key<?> k;
        if (sampleSizeType.get() == SampleSizeMode.SAMPLE_SIZE) {
            k = sampleSize;
        }
        else {
            k = samplePercentage;
        }
        k.enrichHistoryEntry(he);
        sampleType.enrichHistoryEntry(he);
    }

    /**
     * The checker answers enablement per key and passes validation to the interpreter.
     */
    public KeyChecker createKeyChecker(final ApplicationContext c) {
        KeyChecker checker = new CachingKeyChecker(getAlgoParameters()) {

            public boolean isEnabled(final Key<?> key, final AlgoInputSelection selection, final Activity activity) throws InterruptedException {
                try {
                    // Only the size key matching the selected sample size type is enabled
                    if (key == sampleSize) {
                        // Comparing identity against the two size keys is enough, because every
                        // other key, including the two enum keys, falls through to true.
                        return sampleSizeType.get() == SampleSizeMode.SAMPLE_SIZE;
                    }
                    else if (key == samplePercentage) {
                        return sampleSizeType.get() == SampleSizeMode.SAMPLE_PERCENTAGE;
                    }
                    return true;
                } catch (InterruptedException e) {
                    throw passInterrupted(e);
                }
            }

            // The changed keys and input selection are ignored here, and full validation runs
            // through the outer interpreter's validate each time.
            public void validate(final Collection<? extends Key<?>> keysThatHaveChanged, final AlgoInputSelection selection, final ParameterValidationHandler handler, final Activity activity) throws InterruptedException {
                ExtractSubSampleOfReadsParametersInterpreter.this.validate(handler, c, activity);
            }

            private InterruptedException passInterrupted(final InterruptedException e) {
                return e;
            }
        };
        return checker;
    }

}
