package com.zalvevio.api.base.algorithm.blast;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;

/**
 * The blast outputs of a search, one for each query sequence.
 */
public interface BlastOutputListIF extends ClcObject {

    int size();

    BlastOutputIF getBlastOutput(int index);

    IoList<? extends BlastOutputIF> asList();

}
