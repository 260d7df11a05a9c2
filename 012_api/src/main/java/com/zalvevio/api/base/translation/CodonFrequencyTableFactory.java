/*
 * Holds one shared factory that a static initializer creates by loading a fixed implementation
 * class by reflection and calling its no-argument constructor, before any caller can use
 * getInstance.
 */
package com.zalvevio.api.base.translation;

import com.zalvevio.api.base.logging.ClcLogger;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public abstract class CodonFrequencyTableFactory {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, CodonFrequencyTableFactory.class);


	private static CodonFrequencyTableFactory instance = null;
	
	static {
		try {
			Class<?> factoryKlazz = Class.forName("com.zalvevio.algorithms.translation.FreeCodonFrequencyTableFactory");
			Constructor<?> factatoryConstructor = factoryKlazz.getDeclaredConstructor();
			// A failed cast is a ClassCastException, which the catch below does not handle, so
			// class initialization fails.
			instance = (CodonFrequencyTableFactory) factatoryConstructor.newInstance();

		} catch (ReflectiveOperationException e) {
			LOGGER.error("Problem instantiation 'com.zalvevio.algorithms.translation.FreeCodonFrequencyTableFactory'",e);
		}

	}

	public abstract CodonFrequencyTable getCodonFrequencyTable(String sciname);
	
	public abstract CodonFrequencyTableDB getCodonFrequencyTableDB();




	/**
	 * Exposes interface
	 */
	public static CodonFrequencyTableFactory getInstance() {
		// Returns null if reflective creation failed, since the catch only logs.
		return instance;
	}

}
