package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

/**
 * Provides the {@link RnaSeqComputer} implementation, loaded by reflection through the plugin class loader.
 */
public class RnaSeqComputerProvider {

	/**
	 * Get the RNA-Seq analysis computer implementation
	 *
	 * @return The computer
	 */
	public static RnaSeqComputer getRnaSeqComputer() {
		final String className;
		className = "com.zalvevio.genomics.base.algo.rnaseq.rna.computer.RnaSeqComputerImpl";

		Class<?> clazz;
		try {
			// The class is looked up by name through the plugin class loader and initialised. A
			// new instance is created on every call.
			clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			final Constructor<?> constructor = clazz.getDeclaredConstructor();
			final RnaSeqComputer computer = (RnaSeqComputer) constructor.newInstance();
			return computer;
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("Could not access rna-seq computer", e);
		}
	}

}
