/*
 * Holds the spike-in expression values read from one feature, together with the chromosome they
 * belong to. Instances are built only through createInstance, which takes the TPM and a read count
 * from the feature's annotations. The read-count column depends on whether the expression view is
 * at gene or transcript level. The values are fixed after construction and exposed through
 * getters.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * A mapping between chromosome and its spike-in expression.
 */
public final class SpikeInMapping {

    private final Chromosome chromosome;
    private final Double tpm;
    private final Integer counts;

    private SpikeInMapping(Integer counts, Double tpm, Chromosome chromosome){
        this.counts = counts;
        this.tpm = tpm;
        this.chromosome = chromosome;

    }

    public static final SpikeInMapping createInstance(Feature feature, ExpressionView.View view, Chromosome chromosome){

        Double tpm = (Double) feature.getFirstAnnotation(ExpressionFeature.ExpressionFeatureColumns.TPM.getName());

        // GENE_LEVEL reads the total gene reads column; any other view falls back to total
        // transcript reads.
        String featureColumnName = view.equals(ExpressionView.View.GENE_LEVEL) ? ExpressionFeature.ExpressionFeatureColumns.TOTAL_GENE_READS.getName() : ExpressionFeature.ExpressionFeatureColumns.TOTAL_TRANSCRIPT_READS.getName();
        // The annotation is cast directly, so a value of another type fails here with a
        // ClassCastException.
        Integer counts = (Integer) feature.getFirstAnnotation(featureColumnName);
        return new SpikeInMapping(counts, tpm, chromosome);
    }

    public Chromosome getChromosome() {
        return chromosome;
    }

    public Integer getCounts() {
        return counts;
    }

    public Double getTpm() {
        return tpm;
    }
}
