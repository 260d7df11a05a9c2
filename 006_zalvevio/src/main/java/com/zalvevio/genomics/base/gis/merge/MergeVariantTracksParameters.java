/*
 * Declares the algorithm's settings: how duplicate variants are merged, whether outputs get origin
 * annotations, and how many threads to use. All three keys are built against this interpreter and
 * collected in one KeyContainer, which resets them to defaults and lists them. The enum supplies
 * the display name and description of each merge choice.
 */
package com.zalvevio.genomics.base.gis.merge;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MergeVariantTracksParameters extends AlgoParametersInterpreter {
    private final ParameterGroup group = ParameterGroup.singleChildOf("settings", "Settings", "Settings");

    /**
     * Defaults to merging exact duplicates, and the chosen value selects the grouping iterator in
     * the algorithm.
     */
    public final EnumKey<MergeVariantsOption> mergeVariantsOption = Keys.newEnumKey(this,"merge-option", MergeVariantsOption.class).labelled("Merge variants")
            .defaultsTo(MergeVariantsOption.MERGE_DUPLICATED_VARIANTS).inGroup(group).done();

    /**
     * When true, every output variant gets an Origin tracks annotation, and a merged variant also
     * carries annotations built from its duplicates.
     */
    public final BooleanKey annotateVariants = Keys.newBooleanKey(this,"annotate-variants").labelled("Annotate variants")
            .describedAs("Annotate variants with the input tracks they come from. When merging duplicate variants, output variants are annotated with  their duplicated variants.")
            .defaultsTo(true).inGroup(group).done();

    public final IntegerKey threadCount  = AvailableThreadsParameters.newAvailableThreadsKey(this);

    /**
     * A key must be listed here for setToDefault and both key listings to include it.
     */
    private final KeyContainer keys = new KeyContainer(
            mergeVariantsOption, annotateVariants, threadCount
    );

    public MergeVariantTracksParameters(AlgoParameters parameters) {
        super(parameters);
    }

    public void setToDefault() {
        keys.setToDefault();
    }

    public final List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * Returns a new set on each call, so callers may change it without touching the container.
     */
    public final Set<String> getKeys() {
        return new HashSet<String>(keys.getKeySet());
    }

    public String getClassKey() {
        // The class key is the algorithm ID with a suffix, giving merge_variant_tracks_Parameters.
        return MergeVariantTracksAlgo.ID + "_Parameters";
    }

    public enum MergeVariantsOption implements Named, Described {
        DONT_MERGE_VARIANTS("Dont merge variants", "Keep all variants from all inputs"),
        MERGE_DUPLICATED_VARIANTS("Merge duplicated variants",  "Only keep one when multiple variants define the same mutation. Keep the variant from the first or earliest input."),
        /**
         * The zygosity-aware option keeps a whole same-interval group only when the earliest input
         * present has exactly one variant there and it is homozygous; otherwise it splits the
         * group by sequence alteration.
         */
        MERGE_DUPLICATED_VARIANTS_ZYGOSITY("Merge duplicated variants (zygosity-aware)",  "Only keep one when multiple variants define the same mutation. Keep the variant from the first or earliest input. When the kept duplicated variant is homozygous, then discard variants from other tracks in the identical interval.");

        private final String name;
        private final String description;

        MergeVariantsOption(String name, String description) {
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
