/*
 * Supplies an RNA-seq expression builder for a genome, with a flag choosing whether expression
 * values are counted from UMIs.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;

public interface RnaSeqExpressionBuilderProvider {
	RnaSeqExpressionBuilder getExpressionBuilder(Genome genome, boolean countExpressionValuesFromUmis);
}
