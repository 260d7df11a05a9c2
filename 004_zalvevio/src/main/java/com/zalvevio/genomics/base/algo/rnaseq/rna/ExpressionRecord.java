/*
 * Holds the read count, TPM and chromosome for one expression feature. fromFeature takes these
 * values from the feature's annotations, and the getters expose them unchanged.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public final class ExpressionRecord
{

    private final Chromosome chromosome;
    private final Integer readCount;
    private final Double tpm;

    private ExpressionRecord(Integer readCount,
                             Double tpm,
                             Chromosome chromosome)
    {
        this.readCount = readCount;
        this.tpm = tpm;
        this.chromosome = chromosome;
    }

    public static final ExpressionRecord fromFeature(Feature feature,
                                                     ExpressionView.View view,
                                                     Chromosome chromosome)
    {
        Double tpm = (Double) feature.getFirstAnnotation(ExpressionFeature.ExpressionFeatureColumns.TPM.getName());
        // Gene-level views take the total gene read column; every other view takes the total
        // transcript read column.
        String columnName = view.equals(ExpressionView.View.GENE_LEVEL) ? ExpressionFeature.ExpressionFeatureColumns.TOTAL_GENE_READS.getName()
                : ExpressionFeature.ExpressionFeatureColumns.TOTAL_TRANSCRIPT_READS.getName();
        // A ClassCastException is raised if the annotation holds a type other than Integer, or
        // Double for TPM above.
        Integer readCount = (Integer) feature.getFirstAnnotation(columnName);
        return new ExpressionRecord(readCount,
                                    tpm,
                                    chromosome);
    }

    public Chromosome getChromosome()
    {
        return chromosome;
    }

    public Integer getReadCount()
    {
        return readCount;
    }

    public Double getTpm()
    {
        return tpm;
    }

}
