/*
 * Gives callers one shared ClcAlgoFacade implementation, which is loaded by class name through
 * reflection when this class is first initialized, so callers only depend on this abstract type.
 */
package com.zalvevio.api.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

/**
 * Facade for classes inside base.algo.
 * Use ClcAlgoFacade.getInstance() to access
 */
public abstract class ClcAlgoFacade {
    /**
     * Created once during class initialization. If loading fails, this stays null and getInstance
     * returns null.
     */
    private static final ClcAlgoFacade INSTANCE = createInstance();

    private static ClcAlgoFacade createInstance() {
        try {
            String className = "com.zalvevio.base.algo.ClcAlgoFacadeImpl";
            return (ClcAlgoFacade) Class.forName(className)
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            ClcLogger.Core.error("Problem instantiating: 'com.zalvevio.base.algo.ClcAlgoFacadeImpl'", e);
            // The failure is logged rather than rethrown, so class initialization still completes.
            return null;
        }
    }

    public static ClcAlgoFacade getInstance() {
        return INSTANCE;
    }

    public abstract Algo getImportTrackAlgo(ApplicationContext applicationContext);
}
