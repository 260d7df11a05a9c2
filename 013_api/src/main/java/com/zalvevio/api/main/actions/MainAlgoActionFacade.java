/*
 * Exposes algorithm actions through an abstract singleton. The concrete implementation is loaded
 * by class name via reflection when this class initialises, and its subclass supplies the action
 * getters.
 */
package com.zalvevio.api.main.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.algorithm.AlgoAction;

/**
 * A facade for actions in the main module. These actions are acquired from the main module via reflection.
 */
public abstract class MainAlgoActionFacade {


    private static MainAlgoActionFacade createInstance() {
        String facadeClass = "com.zalvevio.main.actions.MainAlgoActionFacadeImpl";
        try {
            // Requires an accessible no-argument constructor. Any reflective failure is logged
            // rather than thrown.
            return (MainAlgoActionFacade) Class.forName(facadeClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exc) {
            ClcLogger.Core.error("Problem instantiating '" + facadeClass + "'", exc);
        }
        // Reached only on failure, so getInstance then returns null.
        return null;
    }

    /**
     * Evaluated once, during class initialisation.
     */
    private static final MainAlgoActionFacade INSTANCE = createInstance();

    public abstract AlgoAction getExtractAnnotationsAction();

    public abstract AlgoAction getHierarchicalClusteringOfSamplesAction();

    public static MainAlgoActionFacade getInstance() {
        return INSTANCE;
    }
}
