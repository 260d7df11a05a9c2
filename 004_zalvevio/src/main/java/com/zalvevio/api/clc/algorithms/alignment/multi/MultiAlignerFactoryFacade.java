/*
 * Supplies one shared factory for DNA multi-aligners. The first call to getInstance loads a
 * concrete subclass by reflection and caches it in a static field. Callers then build aligners
 * through createDNAMultiAligner.
 */
package com.zalvevio.api.clc.algorithms.alignment.multi;

import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.logging.ClcLogger;

/**
 * Small facade to pass around the factory instance.
 */
public abstract class MultiAlignerFactoryFacade {
    
    /**
     * Holds the cached factory. It stays null until reflective creation succeeds.
     */
    private static MultiAlignerFactoryFacade instance = null;
    
    public static MultiAlignerFactoryFacade getInstance() {
        // Use the real factory on the first call.
        if (instance == null)
            try
            {
                // Loads the implementation class by its full name and calls its no-argument
                // constructor. The class must extend this one, or the cast throws
                // ClassCastException, which this catch does not handle.
                instance = (MultiAlignerFactoryFacade) Class.forName("com.zalvevio.base.algo" + ".alignment.multi.MultiAlignerFactoryImpl").getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {                
                // On failure the error is only logged. The field stays null, so this call returns
                // null and the next call tries again.
                ClcLogger.Core.error("", e);
            }
        return instance;
    }
    
    public abstract MultiAlignerInterface createDNAMultiAligner(int gapopencost,
                                                        int gapextcost,
                                                        int gapseparationthreshold,
                                                        boolean refine,
                                                        CallableExecutor executor);
    
}
