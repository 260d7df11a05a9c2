package com.zalvevio.api.baseimplementation;

import com.zalvevio.api.base.logging.ClcLogger;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * Gives access to the shared instance of the {@link ClcClassesRegistry}.
 * 
 */
public class ClcClassesRegistryFactory {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
			ClcClassesRegistryFactory.class);

	
	private static final String CLASS_NAME = "com.zalvevio.baseimplementation.ClcClassesRegistryImpl";
	
	private static ClcClassesRegistry instance;
	
	private static Exception instantiateException;
	
	
	static {
		// Use reflection to instantiate the generated class
		try {

				// Runs once, when this class is initialised. A failure is stored rather than
				// thrown, so loading this class never fails because of it.
				final Class<?> loaded = Class.forName(CLASS_NAME);
				final Constructor<?> constructor = loaded.getDeclaredConstructor();
				instance = (ClcClassesRegistry)constructor.newInstance();

		} catch (Exception e) {
			// Leave it to the use to detect the null value..
			instantiateException = e;
			LOGGER.error("Failed to instantiate " +CLASS_NAME, e);
		}

	}

	/**
	 * 
	 * @return instance of {@link ClcClassesRegistry}. Throws an {@link IllegalStateException} if the instance could not be initialized.
	 */
	public static ClcClassesRegistry getInstance() {
		try {
			// After a failed load, every call throws, with the original exception as the cause.
			if (instantiateException != null) {
				throw new IllegalStateException("Failed to instantiate " +CLASS_NAME, instantiateException);
			}

			return instance;
		} catch (IllegalStateException e) {
		    throw passException(e);
        }
	}
	
	/**
	 * 
	 * @return true if (@link {@link #getInstance()} can be call without causing execptions
	 */
	public static boolean isAvailable() {
		try {
			// True exactly when the load succeeded, since a successful constructor call never
			// leaves instance null.
			return instance != null;
		} catch (IllegalStateException e) {
		    throw passException(e);
        }
	}

    private static IllegalStateException passException(IllegalStateException e) {
        // Returns the given exception unchanged so the caller can rethrow it
        return e;
    }

}
