package com.zalvevio.api.progene.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.algorithm.AlgoAction;

/**
 * The Class ProgeneAlgoActionFacade.
 */
public abstract class ProgeneAlgoActionFacade {

    /** The Constant INSTANCE. */
    private static final ProgeneAlgoActionFacade INSTANCE = createInstance();

    /**
     * Creates the instance.
     *
     * @return the progene algo action facade
     */
    private static ProgeneAlgoActionFacade createInstance() {
        // The one-argument forName resolves through this class's own loader. On any reflective
        // failure the error is logged and null is returned, so INSTANCE stays null for the whole
        // run.
        try {
            return (ProgeneAlgoActionFacade) Class.forName("com.zalvevio.progene.actions.ProgeneAlgoActionFacadeImpl").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.progene.actions.ProgeneAlgoActionFacadeImpl'", e);
            return null;
        }
    }

    /**
     * Gets the motif search action.
     *
     * @return the motif search action
     */
    public abstract AlgoAction getMotifSearchAction();

    /**
     * Gets the single instance of ProgeneAlgoActionFacade.
     *
     * @return single instance of ProgeneAlgoActionFacade
     */
    public static ProgeneAlgoActionFacade getInstance() {
        // Returns null if the implementation could not be created during class initialisation.
        return INSTANCE;
    }
}
