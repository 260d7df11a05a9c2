/*
 * Creates this package's builder and serializer implementations by loading fixed class names
 * through the plugin class loader and calling their no-argument constructors reflectively. Each
 * call to newBuilder or getSerializer returns a new instance, because nothing is cached.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

/**
 * A facade for the package, creating implementations of its interfaces by reflection through the plugin class loader.
 */
public class InputObjectMetadataMappingFacade {

    public static InputObjectMetadataMappingBuilder newBuilder() {
        String className = "com.zalvevio.progene.base.workflow.metadata.InputObjectMetadataMappingBuilderImpl";
        return instantiate(InputObjectMetadataMappingBuilder.class, className);
    }

    public static InputObjectMetadataMappingSerializer getSerializer() {
        String className = "com.zalvevio.progene.base.workflow.metadata.InputObjectMetadataMappingSerializerImpl";
        return instantiate(InputObjectMetadataMappingSerializer.class, className);
    }

    private static <T> T instantiate(Class<T> interfaceClass, String className) {
        try {
            Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // Lets a non-public no-argument constructor be invoked.
            constructor.setAccessible(true);
            Object instance = constructor.newInstance();
            T cast = interfaceClass.cast(instance);
            return cast;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to instantiate " + className, e);
        }
    }

}
