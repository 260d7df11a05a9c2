package com.zalvevio.api.base.algorithm.blast;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.IOException;
import java.util.List;

/**
 * A blast search of query sequences.
 *
 * @see BlastFactory
 */
public interface Blast {

    /**
     * Sets the objects whose sequences are searched for.
     */
    void setQueryObjects(List<? extends ClcObject> queryObjects);

    /**
     * Runs the search.
     */
    BlastResult blast(ApplicationContext applicationContext, Activity activity, BlastOutputHandler handler) throws InterruptedException, BlastException, IOException;

}
