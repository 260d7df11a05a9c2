/*
 * Loads one implementation of this abstract class by reflection when the class is initialized, and
 * hands that single object to every caller of getInstance. The implementation supplies the
 * algorithm factory and the input check.
 */
package com.zalvevio.api.structure.base.algorithms.io;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

public abstract class AddMoleculesToProjectAlgoFacade {

    private static AddMoleculesToProjectAlgoFacade createInstance() {
        try {
            return (AddMoleculesToProjectAlgoFacade) Class.forName("com.zalvevio.structure.base.algorithms.io.AddMoleculesToProjectAlgoFacadeImpl")
                    .newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            // A missing class or a failed no-argument construction is logged rather than thrown.
            // INSTANCE then becomes null, so callers of getInstance must cope with null.
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.structure.base.algorithms.io.AddMoleculesToProjectAlgoFacadeImpl'", ex);
            return null;
        }
    }
    private static final AddMoleculesToProjectAlgoFacade INSTANCE = createInstance();

    public static final AddMoleculesToProjectAlgoFacade getInstance() {
        return INSTANCE;
    }

    public abstract Algo createAddMoleculeToProjectAlgo(final ApplicationContext context);
    
    public abstract String validateAddingInput(ClcObject[] clcobjs, ClcObject target);

}
