/*
 * Supplies a builder for predetermined iterate unit definitions with no compile-time dependency on
 * the implementation. The implementing class is loaded by name through the plugin class loader,
 * and its static begin method is invoked to create the builder.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.reflect.MethodUtils;

public interface PredeterminedIterateUnitDefinition {


	public static PredeterminedIterateUnitDefinitionBuilder newBuilder() {
		final String className = "com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl";
		final Class<?> clazz;
		try {
			clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Failed to load class " + className, e);
		}

		try {
			final PredeterminedIterateUnitDefinitionBuilder builder = (PredeterminedIterateUnitDefinitionBuilder) MethodUtils.invokeStaticMethod(clazz, "begin");
			return builder;
		} catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			// Loading and invocation failures alike become unchecked illegal-state exceptions, so
			// callers need no checked handling.
			throw new IllegalStateException("Failed to create builder", e);
		}
	}

	

}
