/*
 * Receives multi-alignment match results one at a time through put, which may throw AlgoException.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;

public interface MultiMatchesConsumer {

    void put(MultiAlignMatchResult matchResult) throws AlgoException;

}
