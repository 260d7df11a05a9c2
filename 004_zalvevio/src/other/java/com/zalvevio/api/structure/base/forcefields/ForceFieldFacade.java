package com.zalvevio.api.structure.base.forcefields;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;

/**
 * A facade for constructing default force force fields.
 */
public abstract class ForceFieldFacade {

    /**
     * Built once when the class loads; a failed lookup leaves it null for the life of the JVM.
     */
    private static final ForceFieldFacade INSTANCE = createInstance();

    private static ForceFieldFacade createInstance() {
        final String className = "com.zalvevio.structure.base.forcefields.ForceFieldFacadeImpl";
        try {
            // The named class must have a no-argument constructor reachable by reflection.
            return (ForceFieldFacade) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            ClcLogger.Core.error("Problem instantiating '" + className + "'", e);
            // Null is returned rather than thrown, so getInstance callers get null when the
            // implementation is absent.
            return null;
        }
    }

    /**
     * @return the Facade instance
     */
    public static final ForceFieldFacade getInstance() {
        return INSTANCE;
    }

    /**
     * Create a force field using the PLANTS parameters.
     *
     * @param setup the setup of the binding site
     * @param act an activity with which to track progress.
     * @return the force field
     */
    public abstract ForceField createPlantsForceField(BindingSiteSetup setup, Activity act);

    /**
     * Create a grid based force field using the PLANTS parameters.
     *
     * @param setup the setup of the binding site
     * @param act an activity with which to track progress.
     * @return the force field
     */
    public abstract ForceField createPlantsGridForceField(BindingSiteSetup setup, Activity act);

}
