/*
 * Holds the gene and transcript info lists that shared-read distribution strategies work from; the
 * constructor keeps the given list references as they are.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import java.util.List;

abstract class AbstractSharedReadsDistributor implements SharedReadsDistributorStrategy {
    final List<AbstractRnaExpression.GeneInfo> genes;
    final List<AbstractRnaExpression.TranscriptInfo> transcripts;

    public AbstractSharedReadsDistributor(List<AbstractRnaExpression.GeneInfo> genes, List<AbstractRnaExpression.TranscriptInfo> transcripts) {
        this.genes = genes;
        this.transcripts = transcripts;
    }
}
