/*
 * Declares an alglet that reads a reference symbol source and match lists, then emits detected
 * SNPs as mapping variants together with a separate stream of SNP support records.
 */
package com.zalvevio.api.genomics.base.algo.variation;

import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.VariationDetectionParameters;
import com.zalvevio.api.clc.algorithms.variation.SnpSupport;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;

public interface SnpDetectionAlglet extends Alglet {

    InputChannel<SymbolSource> getReferenceInputChannel();
    InputChannel<MatchList> getMatchListInputChannel();
    /**
     * Output channel separate from the SNP channel, carrying SnpSupport objects alongside the
     * detected variants.
     */
    OutputChannel<SnpSupport> getSupportsOutputChannel();
    OutputChannel<MappingVariant> getSnpsOutputChannel();
    VariationDetectionParameters createParametersInterpreter(AlgoParameters parameters);
}
