package com.zalvevio.api.base.algorithm.blast;

/**
 * Lets callers replace the per-batch limits on sequence count and residue count.
 */
public interface BlastSettingsOverridable {

    /**
     * Overrides the maximal number of sequences per batch
     *
     * @param maxSeqs the maximal number of sequences per batch
     */
    public void overrideMaxSeqsPerBatch(int maxSeqs);

    /**
     * Overrides the maximal number of residues per batch
     *
     * @param maxResidues the maximal number of residues per batch
     */
    public void overrideMaxResiduesPerBatch(int maxResidues);

}
