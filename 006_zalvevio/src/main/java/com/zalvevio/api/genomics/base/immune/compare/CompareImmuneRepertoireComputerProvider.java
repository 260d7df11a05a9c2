/*
 * Builds a new comparison computer on each call by loading a fixed implementation class by name
 * through the plugin class loader. It then invokes that class's no-argument constructor. Any
 * reflective failure, such as a missing class or constructor, is rethrown as an
 * IllegalStateException that keeps the cause.
 */
package com.zalvevio.api.genomics.base.immune.compare;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

public class CompareImmuneRepertoireComputerProvider {

	/**
	 * Get a {@link CompareImmuneRepertoireComputer}, loaded reflectively through the
	 * plugin class loader.
	 */
	public static CompareImmuneRepertoireComputer getCompareImmuneRepertoireComputer() {
		final String className = "com.zalvevio.genomics.base.immune.compare.CompareImmuneRepertoireComputerImpl";
		try {
			// Passing true initializes the class, running its static initializers before the
			// constructor is looked up.
			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			CompareImmuneRepertoireComputer computer = (CompareImmuneRepertoireComputer) constructor.newInstance();
			return computer;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not access compare immune repertoire computer", e);
		}
	}

}
