/*
 * Creates the builder and serializer implementations by class name through the plugin class
 * loader, so this package needs no compile-time dependency on them. Each call creates a new
 * instance through the no-argument constructor.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

public class InputObjectMetadataMappingFacade {

	public static InputObjectMetadataMappingBuilder newBuilder() {
		return instantiate(
				InputObjectMetadataMappingBuilder.class,
				"com.zalvevio.progene.base.workflow.metadata.InputObjectMetadataMappingBuilderImpl"
			);
	}

	public static InputObjectMetadataMappingSerializer getSerializer() {
		return instantiate(
				InputObjectMetadataMappingSerializer.class,
				"com.zalvevio.progene.base.workflow.metadata.InputObjectMetadataMappingSerializerImpl"
			);
	}

	private static <T> T instantiate( Class<T> interfaceToDisguiseAs, String className ) {
		try {
			Class<?> clazz = Class.forName( className, true, ApplicationContext.PLUGIN_CLASS_LOADER );
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			// Opening the constructor up lets an implementation keep a non-public no-argument
			// constructor.
			constructor.setAccessible(true);
			return interfaceToDisguiseAs.cast( constructor.newInstance() );
		} catch (ReflectiveOperationException __) {
			// A missing class or constructor, or a failing constructor, becomes an
			// IllegalStateException. A class that does not implement the interface fails instead
			// in the cast with a ClassCastException.
			throw new IllegalStateException( "Failed to instantiate " + className, __ );
		}
	}

}
