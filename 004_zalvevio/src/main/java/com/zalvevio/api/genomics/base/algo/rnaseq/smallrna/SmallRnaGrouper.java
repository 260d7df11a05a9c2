package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;

/**
 * Interface defining the methods used for processing rows when annotation is not part of the mapping process.
 *
 */

public interface SmallRnaGrouper extends SmallRnaSampleAnnotator {
    /**
     * Creates an object describing the result of the grouping process for one sample</br>
     * or one or more experiments.
     *
     * @return an object describing how the grouping has succeeded
     */
    public Grouping getGrouping();
}
