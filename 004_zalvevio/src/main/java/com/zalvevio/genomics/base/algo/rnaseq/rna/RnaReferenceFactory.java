/*
 * Chooses the AbstractRnaReference implementation from the interpreter's reference-type setting,
 * passing the genome, fusion builder, interpreter and maxMaxCounts straight to its constructor.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;

public final class RnaReferenceFactory {
    public static RnaReference create(RnaSeqInterpreter interpreter, Genome genome, FusionGeneBuilder fusionBuilder, int maxMaxCounts) {
        AbstractRnaReference result;
        switch ((RnaSeqInterpreter.ReferenceType)interpreter.referenceType.get()) {
            // Both annotated-genome types, genes only and genes with transcripts, share
            // GeneTranscriptIndex.
            case GENOME_ANNOTATED_ONLY_WITH_GENES: 
            case GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS: {
                result = new GeneTranscriptIndex(genome, fusionBuilder, interpreter, maxMaxCounts);
                break;
            }
            case ONE_REFERENCE_PER_TRANSCRIPT: {
                result = new SingleStrandIndex(genome, fusionBuilder, interpreter, maxMaxCounts);
                break;
            }
            default: {
                // Any reference type without a case here fails at once with an AssertionError
                // instead of returning null.
                throw new AssertionError("Unknown reference type");
            }
        }
        return result;
    }
}
