/*
 * Locates the peak-shape implementation once, at class initialization. The class is loaded by name
 * through reflection and instantiated with its no-argument constructor. getInstance then hands out
 * that shared object, whose factory methods start new input, profile, scoring and graphlet
 * builders.
 */
package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Iterator;

public abstract class PKSFacade {
    private static final PKSFacade INSTANCE;
    
    private static PKSFacade createInstance() {
        // If the class is absent or cannot be instantiated, the error is logged and null is
        // returned, so getInstance yields null.
        try {
            return (PKSFacade) Class.forName("com.zalvevio.genomics.base.algo.peakshape.tools.PKSFacadeImpl").newInstance();
        }
        catch(InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.genomics.base.algo.peakshape.tools.PKSFacadeImpl'", ex);
            return null;
        }
    }
    
	public abstract PKSBoundedInputBuilder prepareInput();
	public abstract PKSExtractProfilesBuilder extractProfiles();
	public abstract PKSScoreRegionBuilder scoreRegions();
	public abstract PKSSaveGraphletBuilder saveGraphlet();
    
    static {
        INSTANCE = createInstance();
    }
    
    public static final PKSFacade getInstance() {
        return INSTANCE;
    }
	
	/**
	 * The two overloads run the same consistency check and differ only in how errors are reported:
	 * to a string target, or to a validation handler under a key.
	 */
	public abstract void checkFilterParameterConsistent(ClcObject filter, Iterator<? extends ClcObject> inputs, Target<String> error);

    public abstract void checkFilterParameterConsistent(ClcObject filter, ClcObject[] inputs, ParameterValidationHandler errorSink, Key<?> errorSinkKey);

}
