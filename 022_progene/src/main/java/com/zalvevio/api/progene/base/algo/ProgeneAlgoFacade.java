/*
 * Provides one shared facade whose concrete class is loaded by name through reflection when this
 * class initializes. Callers reach it through getInstance and use it to create the three Algo
 * kinds declared below, each bound to an ApplicationContext.
 */
package com.zalvevio.api.progene.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class ProgeneAlgoFacade {

	private static final ProgeneAlgoFacade INSTANCE = createInstance();

	/**
	 * The loaded class needs a no-argument constructor. If it is missing or construction fails,
	 * the error is logged and null is returned, so getInstance returns null from then on.
	 */
	private static ProgeneAlgoFacade createInstance() {
		try {
			Class<?> clazz = Class.forName("com.zalvevio.progene.base.algo.ProgeneAlgoFacadeImpl");
			return (ProgeneAlgoFacade) clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			ClcLogger.Core.error("Problem instantiating 'com.zalvevio.progene.base.algo.ProgeneAlgoFacadeImpl'", e);
			return null;
		}
	}

	public static ProgeneAlgoFacade getInstance() {
		return INSTANCE;
	}



	public abstract Algo createMotifSearchAlgo(ApplicationContext ac);

	public abstract Algo createMlPhylAlgo(ApplicationContext ac);

	public abstract Algo createClcFormatImportAlgo(ApplicationContext ac);

}
