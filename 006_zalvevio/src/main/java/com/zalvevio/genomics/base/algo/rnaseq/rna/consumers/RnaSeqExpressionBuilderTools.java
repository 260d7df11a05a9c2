/*
 * Chooses the expression builder implementation from the reference type. Both annotated-genome
 * types share RnaSeqExpressionGenesAndGenome, and one reference per transcript uses
 * RnaSeqExpressionChrAreGenes.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;

public final class RnaSeqExpressionBuilderTools {

    /**
     * Takes the reference type from the params argument, not from input's own parameters, so the
     * two may differ.
     */
    public static RnaSeqExpressionBuilder createBuilder(final RnaSeqParameters params,
                                                        final RnaSeqExpressionBuilderInput input) {

        final RnaSeqInterpreter.ReferenceType referenceType = params.getReferenceType();
        return createBuilder(referenceType, input);
    }

    public static RnaSeqExpressionBuilder createBuilder(final RnaSeqInterpreter.ReferenceType referenceType,
                                                        final RnaSeqExpressionBuilderInput input) {

        // A null referenceType throws NullPointerException here, before the
        // IllegalArgumentException below is reached.
        switch (referenceType) {
        case GENOME_ANNOTATED_ONLY_WITH_GENES:
        case GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS:
            return new RnaSeqExpressionGenesAndGenome(input);
        case ONE_REFERENCE_PER_TRANSCRIPT:
            return new RnaSeqExpressionChrAreGenes(input);
        }
        throw new IllegalArgumentException("Unexpected reference type " + referenceType);

    }
}
