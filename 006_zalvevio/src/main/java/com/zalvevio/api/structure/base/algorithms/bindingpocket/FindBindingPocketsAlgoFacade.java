/*
 * Holds one shared implementation of this abstract facade, loaded by a fixed class name through
 * reflection when the class initialises. Callers fetch it with getInstance, then create an Algo or
 * check a new input object against earlier ones.
 */
package com.zalvevio.api.structure.base.algorithms.bindingpocket;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

public abstract class FindBindingPocketsAlgoFacade {

	private static FindBindingPocketsAlgoFacade createInstance() {
		try {
			// Class.newInstance needs the named class on the classpath with an accessible
			// no-argument constructor.
			return (FindBindingPocketsAlgoFacade) Class.forName("com.zalvevio.structure.base.algorithms.bindingpocket.FindBindingPocketsAlgoFacadeImpl").newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			ClcLogger.Core.error("Problem instantiating 'com.zalvevio.structure.base.algorithms.bindingpocket.FindBindingPocketsAlgoFacadeImpl'",e);
			// On failure the error is logged and null is stored, so getInstance returns null from
			// then on.
			return null;
		}
	}

	private static final FindBindingPocketsAlgoFacade INSTANCE = createInstance();
	
	public static final FindBindingPocketsAlgoFacade getInstance() {
		return INSTANCE;
	}
	
	public abstract Algo createFindBindingPocketsAlgo(ApplicationContext context);
	
	public abstract String validateAddingInput(ClcObject[] objects, ClcObject newObject);
}
