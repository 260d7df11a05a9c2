/*
 * Holds one facade instance, built once by reflection when the class initializes. Other code
 * fetches it through getInstance to obtain the import track algo for an application context.
 */
package com.zalvevio.api.clc.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

/**
 * Class for accessing singleton instance of implementation of ClcAlgoFacade.
 */
public abstract class ClcAlgoFacade {


	/**
	 * Set during class initialization and never reassigned, so it stays null if the implementation
	 * could not be loaded or built.
	 */
	private static final ClcAlgoFacade INSTANCE = createInstance();


	private static ClcAlgoFacade createInstance() {
		try {
			final Class<?> clazz = Class.forName("com.zalvevio.base.algo.ClcAlgoFacadeImpl");
			// Needs a no-argument constructor; if there is none, the lookup throws and lands in
			// the catch below.
			final Constructor<?> constructor = clazz.getDeclaredConstructor();
			final ClcAlgoFacade instance = (ClcAlgoFacade) constructor.newInstance();
			return instance;
		} catch (ReflectiveOperationException ex) {
			ClcLogger.Core.error("Problem instantiating: 'com.zalvevio.base.algo.ClcAlgoFacadeImpl'", ex);
			// Returning null rather than throwing keeps class initialization from failing, so
			// callers of getInstance must handle null.
			return null;
		}
	}


	public static ClcAlgoFacade getInstance() {
		return INSTANCE;
	}


	public abstract Algo getImportTrackAlgo(ApplicationContext applicationContext);

}
