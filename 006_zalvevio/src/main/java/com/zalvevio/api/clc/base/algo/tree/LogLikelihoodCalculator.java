package com.zalvevio.api.clc.base.algo.tree;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

/**
 * Interface implemented by tools that can calculate log likelihood for a sequence alignment
 */
public interface LogLikelihoodCalculator extends ProgressMeasurable {

    /**
     * Set a new tree for calculation.
     * @param tree the tree to use for later calculations
     */
    public void setTree(PhyloTree tree);

    /**
     * Set a new alignment.
     * @param alignment the alignment to use for later calculations
     */
    public void setAlignment(Alignment alignment);

    /**
     * Set new sequences.
     * @param sequences the sequences to use for later calculations
     */
    public void setSequences(Sequence[] sequences);

    /**
     * Calculates the log likelihood of an alignment given a tree.
     * @return a log likelihood score of the tree
     * @throws com.zalvevio.api.base.persistence.PersistenceException
     */
    public double getLogLikelihood() throws PersistenceException;

    /**
     * Returns the likelihood for some column in the alignment for some branch.
     *
     * @param site the index of the column in the alignment
     * @param branch the branch to calculate
     * @return the likelihood for this site.
     */
    public double getLikelihood(int site, double branch) throws PersistenceException;

}
