/*
 * Read-only view of one transcript's expression results: its indices, id and name, TPM and RPKM
 * values, unique and shared counts split by exon and exon-exon, and conversion to a Feature.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Statistics per transcript in an RNA-seq experiment.
 *
 */
public interface TranscriptStat {

    Feature asFeature(RnaSeqInterpreter.ExpressionValue value);

    int getTranscriptIndex();

    String getId();

    String getName();

    int getGeneIndex();

    double getTpm();

    double getRpkm();

    double getRelativeRpkm();

    int getUniqueCount();

    int getUniqueExonCount();

    int getUniqueExonExonCount();

    int getSharedCount();

    int getSharedExonCount();

    int getSharedExonExonCount();

}
