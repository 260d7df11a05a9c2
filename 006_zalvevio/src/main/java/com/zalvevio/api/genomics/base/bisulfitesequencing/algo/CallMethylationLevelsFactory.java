/*
 * Loads one implementation of this abstract factory by reflection when the class initializes, and
 * getInstance hands out that single shared object. The class is looked up by a fixed name through
 * the current thread's context class loader and built with its no-argument constructor.
 */
package com.zalvevio.api.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class CallMethylationLevelsFactory {

    private static final CallMethylationLevelsFactory INSTANCE = createInstance();

    private static CallMethylationLevelsFactory createInstance() {
        final String name = "com.zalvevio.genomics.base.bisulfitesequencing.algo.CallMethylationLevelsAlgoFactory";
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            return (CallMethylationLevelsFactory) Class.forName(name, true, classLoader).getDeclaredConstructor().newInstance();
        } catch (final ReflectiveOperationException e) {
            ClcLogger.Core.error("Problem instantiating '" + name + "'", e);
            // On a reflective failure the error is logged and INSTANCE stays null, so getInstance
            // returns null from then on.
            return null;
        }
    }

    public static CallMethylationLevelsFactory getInstance() {
        return INSTANCE;
    }

    public abstract Algo createCallMethylationLevelsAlgo(ApplicationContext applicationContext);
}
