package com.zalvevio.api.base.algorithm.blast;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * The blast output of one query sequence.
 */
public interface BlastOutputIF extends ClcObject {

    BlastIterationIF[] getIterations();

}
