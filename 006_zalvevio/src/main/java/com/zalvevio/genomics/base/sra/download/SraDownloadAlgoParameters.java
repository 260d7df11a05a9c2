/*
 * Declares the options for downloading SRA runs: two import flags, a mandatory string of run
 * settings and an optional NCBI API key. Each key is built against this interpreter in a field
 * initialiser. The constructor then registers all four keys in one container, which setToDefault
 * resets as a whole. toString reports the current values.
 */
package com.zalvevio.genomics.base.sra.download;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryBuilder;

public final class SraDownloadAlgoParameters extends AlgoParametersInterpreter {

    /**
     * Holds the four keys registered in the constructor; setToDefault delegates here, so a key
     * left out of that array would not be reset.
     */
    public final KeyContainer keys;

    /**
     * Top-level group; importSettings nests under it, and both boolean keys are placed there.
     */
    public final ParameterGroup step =
            ParameterGroup.topLevel("settings", "Set Parameters");

    public final ParameterGroup importSettings = ParameterGroup.childOf(step, "Import Settings");

    /**
     * Key "discard-quality"; it starts off false, so quality scores are kept unless the user opts
     * in.
     */
    public final BooleanKey discardQualityScores =
            ((BooleanKeyBuilder) (Object) ((BooleanKeyBuilder) (Object) ((BooleanKeyBuilder) (Object) ((BooleanKeyBuilder) (Object) Keys.newBooleanKey(this, "discard-quality")
                .describedAs("Quality scores are used in applications such as SNP detection. Discarding quality scores saves disk " +
                        "space, but is not generally recommended."))
                .labelled("Discard quality scores"))
                .inGroup(importSettings))
                .defaultsTo(false))
                .done();

    /**
     * Key "discard-read-names"; it starts off false, so read names are kept by default.
     */
    public final BooleanKey discardReadNames =
            ((BooleanKeyBuilder) (Object) ((BooleanKeyBuilder) (Object) ((BooleanKeyBuilder) (Object) ((BooleanKeyBuilder) (Object) Keys.newBooleanKey(this, "discard-read-names")
                .describedAs("For high-throughput sequencing data, the naming of the individual reads is often irrelevant."))
                .labelled("Discard read names"))
                .inGroup(importSettings))
                .defaultsTo(false))
                .done();

    /**
     * Key "run-settings": semicolon-separated accessions, each optionally followed by six
     * comma-separated settings in parentheses, in the syntax that
     * SraDownloadUserCustomizableEntryFormatter writes and parses.
     */
    public final StringKey runs =
            ((StringKeyBuilder) (Object) ((StringKeyBuilder) (Object) ((StringKeyBuilder) (Object) Keys.newStringKey(this, "run-settings")
                .mandatory())
                .defaultsTo(""))
                 .describedAs("To download using defaults provide a semicolon separated list of accession identifiers. For example: SRR21660560;SRR21660559.\n" +
                "To control import settings use for example: SRR21660560(single,NA,1,1000,R1,-);SRR21660559(paired,FR,1,1000,R1,R2)\n" +
                "Paired: paired or single\n" +
                "Read orientation: FF, FR, RF, RR or NA\n" +
                "Minimum distance: 1 - 10000\n" +
                "Maximum distance: 1 - 10000\n" +
                "Main read structure: R1, R2, R3, I1.R1, R2.R1, etc.\n" +
                "Mate read structure: R1, R2, R3, I1.R1, R2.R1, etc."))
                .done();


    /**
     * The default is whatever NcbiQueryBuilder.getApiKey() returns when this object is built, not
     * when the key is later read.
     */
    public final StringKey ncbiApiKey =
            ((StringKeyBuilder) (Object) ((StringKeyBuilder) (Object) ((StringKeyBuilder) (Object) Keys.newStringKey(this, "ncbi-api-key")
                    .describedAs("API key used for calling NCBI E-Utilities."))
                    .optional())
                    .defaultsTo(NcbiQueryBuilder.getApiKey()))
                    .done();

    /**
     * super(params) runs first, then the field initialisers build the keys against this, and only
     * then is the container filled, so every key exists by that point.
     */
    public SraDownloadAlgoParameters(AlgoParameters params) {
        super(params);
        keys = new KeyContainer(new Key[]{
                (Key) discardQualityScores,
                (Key) discardReadNames,
                (Key) runs,
                (Key) ncbiApiKey
        });
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public String getClassKey() {
        return "SraDownloadAlgoParameters";
    }

    @Override
    public String toString() {
        // The boolean keys are appended through their own toString, while the two string keys are
        // read with get().
        return "discardQualityScores=[" + discardQualityScores + "];" +
                "discardReadNames=["+discardReadNames+"];" +
                "runs=["+(String) runs.get()+"];" +
                "ncbiApiKey=[" + (String) ncbiApiKey.get() + "]";
    }
}
