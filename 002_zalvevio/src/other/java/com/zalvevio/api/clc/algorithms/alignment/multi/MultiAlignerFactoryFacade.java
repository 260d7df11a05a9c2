/*
 * Lazily creates one shared multi-aligner factory by loading a concrete implementation class by
 * name through reflection, then hands it out from getInstance so callers can ask it for DNA
 * multi-aligners. If loading fails, the error is logged and null is returned.
 */
package com.zalvevio.api.clc.algorithms.alignment.multi;

import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.logging.ClcLogger;

public abstract class MultiAlignerFactoryFacade {

    private static MultiAlignerFactoryFacade instance = null;

    public static MultiAlignerFactoryFacade getInstance() {
        if(instance == null)
        {
            try {
                instance = (MultiAlignerFactoryFacade) Class.forName("com.zalvevio.base.algo.alignment.multi.MultiAlignerFactoryImpl").newInstance();
            } catch (InstantiationException |IllegalAccessException | ClassNotFoundException e) {
                // The field stays null after a failure, so this call returns null and the next
                // call repeats the lookup.
                ClcLogger.Core.error("", e);
            }
        }

        return instance;
    }

    public abstract MultiAlignerInterface createDNAMultiAligner(int muchalignerMaxSeqs, int muchalignerMaxSeqsMBy2, int muchalignerMaxIters, boolean fallbackClustal, CallableExecutor callableExecutor);

}
