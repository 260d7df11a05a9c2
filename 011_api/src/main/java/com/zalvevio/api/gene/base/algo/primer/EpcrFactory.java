/*
 * Holds one shared factory for the electronic PCR algorithm. It is created by reflection from a
 * subclass named in a string, through the context class loader, when the class loads. getInstance
 * returns it so callers can build an Algo for a context.
 */
package com.zalvevio.api.gene.base.algo.primer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class EpcrFactory {

    private static final EpcrFactory INSTANCE = createInstance();

    private static EpcrFactory createInstance() {
        try {
            return (EpcrFactory) Class.forName("com.zalvevio.dna.base.algo.epcr.EpcrAlgoFactory", true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            // Any reflective failure is logged and leaves INSTANCE null, so getInstance then
            // returns null.
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.dna.base.algo.epcr.EpcrAlgoFactory'", e);
            return null;
        }
    }

    public static EpcrFactory getInstance() { return INSTANCE; }

    public abstract Algo getEpcrAlgo(ApplicationContext context);
}
