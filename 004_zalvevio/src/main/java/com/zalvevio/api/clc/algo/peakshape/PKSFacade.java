/*
 * Holds one process-wide implementation of this abstract facade. The implementation is loaded by
 * class name through reflection during class initialization. Callers reach the builders for
 * preparing input, extracting profiles, scoring regions and saving graphlets, and the
 * filter-consistency checks, only through getInstance.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Iterator;

public abstract class PKSFacade {

    /**
     * Created once during class initialization, so a failed load is not retried and getInstance
     * returns null for the rest of the process.
     */
    private static final PKSFacade INSTANCE = createInstance();

    private static PKSFacade createInstance() {
        final String className = "com.zalvevio.genomics.base.algo.peakshape.tools.PKSFacadeImpl";
        try {
            @SuppressWarnings("unchecked")
            Class<? extends PKSFacade> cls = (Class<? extends PKSFacade>)Class.forName(className);
            // The no-argument constructor must exist and be accessible; a missing class or
            // constructor lands in the catch below.
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            ClcLogger.Core.error("Problem instantiating '" + className + "'", ex);
            // The failure is logged here and not thrown, so callers see only a null instance.
            return null;
        }
    }

    public static final PKSFacade getInstance() {
        return INSTANCE;
    }

    public abstract PKSBoundedInputBuilder prepareInput();

    public abstract PKSExtractProfilesBuilder extractProfiles();

    public abstract PKSScoreRegionBuilder scoreRegions();

    public abstract PKSSaveGraphletBuilder saveGraphlet();

    public abstract void checkFilterParameterConsistent(ClcObject filterInput, Iterator<? extends ClcObject> testedInputs, Target<String> err);

    public abstract void checkFilterParameterConsistent(ClcObject filterInput, ClcObject[] testedInputs, ParameterValidationHandler val, Key<?> filterInputParameter);

}
